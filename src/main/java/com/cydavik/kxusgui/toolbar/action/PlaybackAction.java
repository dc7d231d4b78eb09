package com.cydavik.kxusgui.toolbar.action;

import com.cydavik.kxusgui.toolbar.KvmTargetWindow;

/**
 * "Scale Video": scales the video to the window, or shows it unscaled with scroll bars.
 */
public final class PlaybackAction extends ToggleAction
{
	public PlaybackAction(KvmTargetWindow window)
	{
		super(window);
	}

	@Override
	protected boolean isAvailable()
	{
		return ! window.isFullScreen();
	}

	@Override
	protected void run()
	{
		// Reads index 0 again after the change, so the check mark shows the real state.
		window.setFitToWindow(! window.isScaleVideo(0));
		setSelected(window.isScaleVideo(0));
	}
}
