package com.cydavik.kxusgui.toolbar.action;

import com.cydavik.kxusgui.toolbar.KvmTargetWindow;

/**
 * "Full-Screen Mode": enters or leaves full screen.
 */
public final class FileAction extends ToggleAction
{
	public FileAction(KvmTargetWindow window)
	{
		super(window);
	}

	@Override
	protected void run()
	{
		// With no isAvailable override this item is enabled even without a session.
		window.setFullScreen(! window.isFullScreen());
	}
}
