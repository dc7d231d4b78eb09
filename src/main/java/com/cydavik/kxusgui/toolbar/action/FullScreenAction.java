package com.cydavik.kxusgui.toolbar.action;

import com.cydavik.kxusgui.toolbar.KvmTargetWindow;

/**
 * Toolbar "Keyboard" drop-down: the toolbar opens its menu, so a click has nothing else to do.
 */
public final class FullScreenAction extends ButtonListener
{
	public FullScreenAction(KvmTargetWindow window)
	{
		super(window);
	}

	@Override
	protected boolean isAvailable()
	{
		// The drop-down is enabled only while a session is running.
		return hasSession();
	}

	@Override
	protected void run()
	{
		// the menu is opened by the toolbar
	}
}
