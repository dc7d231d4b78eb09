package com.cydavik.kxusgui.toolbar.action;

import com.cydavik.kxusgui.toolbar.KvmTargetWindow;
import com.cydavik.kxusgui.vmconfig.VmConfig;

/**
 * Connected devices, smart-card reader "Unmount".
 */
public final class MediaAction extends ButtonListener
{
	public MediaAction(KvmTargetWindow window)
	{
		super(window);
	}

	@Override
	protected boolean isAvailable()
	{
		return window.getSmartCardManager() != null && window.getMediaState().getSmartCardConnection();
	}

	@Override
	protected void run()
	{
		// The flag covers only the disconnect call and is cleared before the media state records
		// the loss.
		window.setSmartCardClosing(true);
		window.getSmartCardManager().disconnect();
		window.setSmartCardClosing(false);
		window.getMediaState().disconnect(VmConfig.MediaType.SMART_CARD);
	}
}
