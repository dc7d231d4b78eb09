package com.cydavik.kxusgui.toolbar.action;

import com.cydavik.kxusgui.toolbar.KvmTargetWindow;

/**
 * Title bar minimize: minimizes the window.
 */
public final class SwitchAction extends ButtonListener
{
	public SwitchAction(KvmTargetWindow window)
	{
		super(window);
	}

	@Override
	protected void run()
	{
		// Always enabled; there is no isAvailable override.
		window.setMinimized(true);
	}
}
