package com.cydavik.kxusgui.toolbar.action;

import com.cydavik.kxusgui.dialog.MassStorageDialog;
import com.cydavik.kxusgui.toolbar.KvmTargetWindow;

/**
 * "Mass Storage Device ...": opens the mass storage dialog.
 */
public final class MouseAction extends ButtonListener
{
	public MouseAction(KvmTargetWindow window)
	{
		super(window);
	}

	@Override
	protected boolean isAvailable()
	{
		// Needs a session and mass storage the media state can still connect.
		return hasSession() && window.getMediaState().canConnectMassStorage();
	}

	@Override
	protected void run()
	{
		new MassStorageDialog(window, window.getActiveShell()).open();
	}
}
