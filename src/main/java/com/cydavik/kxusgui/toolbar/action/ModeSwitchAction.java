package com.cydavik.kxusgui.toolbar.action;

import com.cydavik.kxusgui.toolbar.KvmTargetWindow;

import nn.pp.rccore.RcCore;

/**
 * "Absolute", "Automatic" or "Standard": sets the target's mouse mode.
 */
public final class ModeSwitchAction extends ModeItem
{
	/**
	 * The mouse mode this item sets when chosen.
	 */
	private final RcCore.MouseMode mode;

	public ModeSwitchAction(KvmTargetWindow window, RcCore.MouseMode mode)
	{
		super(window);
		this.mode = mode;
	}

	@Override
	protected boolean isAvailable()
	{
		// Each mode item is enabled only when the window offers that mode.
		return hasSession() && window.isMouseModeAvailable(mode);
	}

	@Override
	protected void run()
	{
		window.getMouseService().setMouseMode(mode);
	}
}
