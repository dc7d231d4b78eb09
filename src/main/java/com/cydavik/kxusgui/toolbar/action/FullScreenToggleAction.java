package com.cydavik.kxusgui.toolbar.action;

import com.cydavik.kxusgui.toolbar.KvmTargetWindow;

/**
 * "Synchronize Mouse": synchronizes the target's mouse pointer with the local one.
 */
public final class FullScreenToggleAction extends ButtonListener
{
	public FullScreenToggleAction(KvmTargetWindow window)
	{
		super(window);
	}

	@Override
	protected boolean isAvailable()
	{
		// Synchronizing needs a running session, or the item is disabled.
		return hasSession();
	}

	@Override
	protected void run()
	{
		window.getMouseService().synchronize();
	}
}
