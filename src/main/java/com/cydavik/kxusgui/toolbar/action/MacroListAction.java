package com.cydavik.kxusgui.toolbar.action;

import com.cydavik.kxusgui.toolbar.KvmTargetWindow;

/**
 * "USB Devices ...": opens the USB devices page.
 */
public final class MacroListAction extends ButtonListener
{
	public MacroListAction(KvmTargetWindow window)
	{
		super(window);
	}

	@Override
	protected boolean isAvailable()
	{
		// The settings dialog opens only while a session is running.
		return hasSession();
	}

	@Override
	protected void run()
	{
		window.openSettingsDialog();
	}
}
