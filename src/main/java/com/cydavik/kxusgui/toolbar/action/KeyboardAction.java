package com.cydavik.kxusgui.toolbar.action;

import com.cydavik.kxusgui.toolbar.KvmTargetWindow;
import com.cydavik.kxusgui.vmconfig.VmConfig;

import java.io.IOException;
import java.util.logging.Level;

import nn.pp.rccore.RemoteIsoException;

/**
 * Connected devices, CD-ROM drive or ISO image "Disconnect": unmounts the server image or
 * disconnects the local one.
 */
public final class KeyboardAction extends ButtonListener
{
	public KeyboardAction(KvmTargetWindow window)
	{
		super(window);
	}

	@Override
	protected boolean isAvailable()
	{
		return window.getMediaState().hasCdromOrIso();
	}

	@Override
	protected void run()
	{
		// A server image takes precedence; the local drive is disconnected only when no server
		// image is set.
		if (window.getRemoteIso() != null)
		{
			try
			{
				window.getRcCore().unmountRemoteIso(window.getRemoteIso());
			}
			catch (RemoteIsoException | IOException e)
			{
				window.getLogger().log(Level.SEVERE, "Exception unmounting Remote ISO", e);
			}
			// Cleared even when the unmount failed, so the window no longer lists the image.
			window.setRemoteIso(null);
			window.getMediaState().disconnect(VmConfig.MediaType.REMOTE_ISO);
			window.refreshConnection();
			return;
		}
		int drive = window.getMediaState().getPrimaryIndex();
		// the drive is closed from here, so its loss shows no dialog
		window.setVmInUse(drive, true);
		window.getVmCore(drive).disconnect(false);
		// Reset right after the disconnect, so a later loss of this drive is reported again.
		window.setVmInUse(drive, false);
		window.refreshConnection();
	}
}
