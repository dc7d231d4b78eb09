package com.cydavik.kxusgui.toolbar.action;

import com.cydavik.kxusgui.toolbar.KvmTargetWindow;

import nn.pp.rccore.KeyboardService;
import nn.pp.rccore.PowerControl;

/**
 * "Power On", "Power Off" or "Power Cycle", chosen by the lock key it is made with (num, caps
 * or scroll lock in that order).
 */
public final class ViewModeAction extends ButtonListener
{
	private final KeyboardService.LockKey operation;

	public ViewModeAction(KvmTargetWindow window, KeyboardService.LockKey operation)
	{
		super(window);
		this.operation = operation;
	}

	@Override
	protected boolean isAvailable()
	{
		// Enabled whenever the window has power control; there is no session check.
		return window.hasPowerControl();
	}

	@Override
	protected void run()
	{
		PowerControl power = window.getRcCore().getPowerControl();
		// Num lock powers on, caps lock powers off, and any other key, scroll lock included,
		// cycles power.
		switch (operation)
		{
			case NUM_LOCK:
				power.powerOn();
				break;
			case CAPS_LOCK:
				power.powerOff();
				break;
			default:
				power.powerCycle();
		}
	}
}
