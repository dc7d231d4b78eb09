package com.cydavik.kxusgui.toolbar.action;

import com.cydavik.kxusgui.dialog.VideoSettingsPanel;
import com.cydavik.kxusgui.toolbar.KvmTargetWindow;

/**
 * "Video Settings ...": opens the video settings of the target.
 */
public final class TypeAction extends ButtonListener
{
	public TypeAction(KvmTargetWindow window)
	{
		super(window);
	}

	@Override
	protected boolean isAvailable()
	{
		// Needs a session and video settings supported by the engine.
		return hasSession() && window.getRcCore().isVideoSettingsSupported();
	}

	@Override
	protected void run()
	{
		new VideoSettingsPanel(window).open();
	}
}
