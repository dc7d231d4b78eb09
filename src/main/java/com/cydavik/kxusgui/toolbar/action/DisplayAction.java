package com.cydavik.kxusgui.toolbar.action;

import com.cydavik.kxusgui.dialog.AudioDialog;
import com.cydavik.kxusgui.toolbar.KvmTargetWindow;

/**
 * "Audio Device ...": opens the audio dialog; while it is off, audio does not connect at start.
 */
public final class DisplayAction extends ButtonListener
{
	public DisplayAction(KvmTargetWindow window)
	{
		super(window);
	}

	@Override
	protected boolean isAvailable()
	{
		// Needs a session and audio that the media state can still connect.
		return hasSession() && window.getMediaState().canConnectAudio();
	}

	@Override
	protected void run()
	{
		// Opened over the window's active shell.
		new AudioDialog(window, window.getActiveShell()).open();
	}
}
