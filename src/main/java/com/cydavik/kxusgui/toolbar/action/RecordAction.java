package com.cydavik.kxusgui.toolbar.action;

import com.cydavik.kxusgui.toolbar.KvmTargetWindow;

/**
 * "Fit window to Target": sizes the window to the target's desktop.
 */
public final class RecordAction extends ButtonListener
{
	public RecordAction(KvmTargetWindow window)
	{
		super(window);
	}

	@Override
	protected boolean isAvailable()
	{
		// Disabled in full screen; otherwise enabled, even without a session.
		return ! window.isFullScreen();
	}

	@Override
	protected void run()
	{
		window.fitWindowToDesktop();
	}
}
