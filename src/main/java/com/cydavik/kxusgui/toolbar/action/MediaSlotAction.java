package com.cydavik.kxusgui.toolbar.action;

import com.cydavik.kxusgui.toolbar.KvmTargetWindow;

/**
 * Connected devices, audio device "Disconnect".
 */
public final class MediaSlotAction extends ButtonListener
{
	public MediaSlotAction(KvmTargetWindow window)
	{
		super(window);
	}

	@Override
	protected boolean isAvailable()
	{
		return window.getMediaState().hasAudio();
	}

	@Override
	protected void run()
	{
		// The flag covers only the audio disconnect; afterwards the connection view is refreshed.
		window.setDisconnecting(true);
		window.getAudioCore().disconnect(false);
		window.setDisconnecting(false);
		window.refreshConnection();
	}
}
