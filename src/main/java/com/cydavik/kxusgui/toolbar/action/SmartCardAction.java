package com.cydavik.kxusgui.toolbar.action;

import com.cydavik.kxusgui.toolbar.KvmTargetWindow;

/**
 * Toolbar "View" drop-down: the toolbar opens its menu, so a click has nothing else to do.
 */
public final class SmartCardAction extends ButtonListener
{
	public SmartCardAction(KvmTargetWindow window)
	{
		super(window);
	}

	@Override
	protected boolean isAvailable()
	{
		// Always enabled, even without a session.
		return true;
	}

	@Override
	protected void run()
	{
		// the menu is opened by the toolbar
	}
}
