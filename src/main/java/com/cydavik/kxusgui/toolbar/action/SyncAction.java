package com.cydavik.kxusgui.toolbar.action;

import com.cydavik.kxusgui.toolbar.KvmTargetWindow;

/**
 * "Show Window Decorations": shows the window with a title bar and the toolbar docked, or
 * without them.
 */
public final class SyncAction extends ToggleAction
{
	public SyncAction(KvmTargetWindow window)
	{
		super(window);
	}

	@Override
	protected boolean isAvailable()
	{
		// Disabled in full screen.
		return ! window.isFullScreen();
	}

	@Override
	protected void run()
	{
		window.setShowWindowDecorations(! window.isShowWindowDecorations());
		// Set from the window afterwards, so the check mark shows the real state.
		setSelected(window.isShowWindowDecorations());
	}
}
