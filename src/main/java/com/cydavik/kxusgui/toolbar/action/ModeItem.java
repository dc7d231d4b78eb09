package com.cydavik.kxusgui.toolbar.action;

import com.cydavik.kxusgui.toolbar.KvmTargetWindow;

/**
 * One choice of a set of modes; radio menu items show which one is selected.
 */
public abstract class ModeItem extends ToggleAction
{
	/**
	 * Radio items also fire when deselected; ButtonListener ignores those events.
	 */
	protected ModeItem(KvmTargetWindow window)
	{
		super(window);
	}
}
