package com.cydavik.kxusgui.toolbar.action;

import com.cydavik.kxusgui.toolbar.KvmTargetWindow;

/**
 * "Send Ctrl+Alt+Del": a built-in keyboard menu entry.
 */
public final class CtrlAltDelEntry extends TargetEntry
{
	public CtrlAltDelEntry(KvmTargetWindow window, String label)
	{
		// The codes are pressed in turn, then released in reverse order.
		super(window, "p&29&&p&56&&p&211&&r&211&&r&56&&r&29", label);
	}

	@Override
	public boolean isSeparator()
	{
		// True marks a built-in entry, set apart from the user's macros.
		return true;
	}
}
