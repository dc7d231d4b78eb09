package com.cydavik.kxusgui.toolbar.action;

import com.cydavik.kxusgui.toolbar.KvmTargetWindow;

/**
 * Connected devices, mass storage device "Disconnect".
 */
public final class SmartCardSlotAction extends ButtonListener
{
	public SmartCardSlotAction(KvmTargetWindow window)
	{
		super(window);
	}

	@Override
	protected boolean isAvailable()
	{
		return window.getMediaState().hasMassStorage();
	}

	@Override
	protected void run()
	{
		// Mass storage uses the hub drive index, not the primary one.
		int drive = window.getMediaState().getHubIndex();
		// the drive is closed from here, so its loss shows no dialog
		window.setVmInUse(drive, true);
		window.getVmCore(drive).disconnect(false);
		// Reset right after the disconnect, so a later loss of this drive is reported again.
		window.setVmInUse(drive, false);
		window.refreshConnection();
	}
}
