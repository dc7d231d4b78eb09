package com.cydavik.kxusgui.toolbar.action;

import com.cydavik.kxusgui.toolbar.KvmTargetWindow;

/**
 * "Single Mouse Cursor": enters single cursor mode after the user confirms it, or leaves it.
 */
public final class CloseAction extends ToggleAction
{
	public CloseAction(KvmTargetWindow window)
	{
		super(window);
	}

	@Override
	protected boolean isAvailable()
	{
		// Needs a session and is not offered for a monitor group.
		return hasSession() && ! window.isMonitorGroup();
	}

	@Override
	protected void run()
	{
		boolean enable = ! window.isSingleCursorActive();
		// On false the mode is unchanged, so the check item is reset to it.
		if (! window.setSingleCursor(enable, true))
		{
			// not confirmed: the item shows the mode as it is
			setSelected(window.isSingleCursorActive());
		}
	}
}
