package com.cydavik.kxusgui.toolbar.action;

import com.cydavik.kxusgui.toolbar.KvmTargetWindow;

/**
 * "Send LeftAlt+Tab": a built-in keyboard menu entry.
 */
public final class AltTabEntry extends TargetEntry
{
	public AltTabEntry(KvmTargetWindow window, String label)
	{
		// The codes are pressed in turn, then released in reverse order.
		super(window, "p&56&&p&15&&r&15&&r&56", label);
	}

	@Override
	public boolean isSeparator()
	{
		// True marks a built-in entry, set apart from the user's macros.
		return true;
	}
}
