package com.cydavik.kxusgui.toolbar.action;

import com.cydavik.kxusgui.dialog.VirtualMediaDialog;
import com.cydavik.kxusgui.toolbar.KvmTargetWindow;

/**
 * "CD-ROM Device / ISO File ...": opens the CD-ROM and ISO image dialog.
 */
public final class PowerAction extends ButtonListener
{
	public PowerAction(KvmTargetWindow window)
	{
		super(window);
	}

	@Override
	protected boolean isAvailable()
	{
		// Needs a session and a CD-ROM or ISO the media state can still connect.
		return hasSession() && window.getMediaState().canConnectCdrom();
	}

	@Override
	protected void run()
	{
		new VirtualMediaDialog(window, window.getActiveShell()).open();
	}
}
