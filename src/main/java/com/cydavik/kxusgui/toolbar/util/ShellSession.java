package com.cydavik.kxusgui.toolbar.util;

import com.cydavik.kxusgui.dialog.AudioDialog;
import com.cydavik.kxusgui.toolbar.KvmTargetWindow;

import nn.pp.audiocore.AudioFormat;

public final class ShellSession extends AudioDialog
{
	private boolean playbackRequested;
	private boolean captureRequested;

	public ShellSession(KvmTargetWindow kvmWindow)
	{
		super(kvmWindow, kvmWindow.getShell());
		this.display = kvmWindow.getShell().getDisplay();
	}

	// the arguments are ignored: playback is always requested, capture never
	public final boolean start(boolean playback, boolean capture)
	{
		this.playbackRequested = true;
		this.captureRequested = false;
		return connectAudio();
	}

	@Override
	protected final boolean isPlaybackRequested()
	{
		return playbackRequested;
	}

	@Override
	protected final boolean isCaptureRequested()
	{
		// captureRequested is only ever set to false here, so capture is never requested.
		return captureRequested;
	}

	@Override
	protected final AudioFormat getSelectedPlaybackFormat()
	{
		return profile.getPlaybackFormat();
	}

	@Override
	protected final AudioFormat getSelectedCaptureFormat()
	{
		return profile.getCaptureFormat();
	}

	@Override
	protected final void startRedirection()
	{
		// the redirection is not started actively here
	}
}
