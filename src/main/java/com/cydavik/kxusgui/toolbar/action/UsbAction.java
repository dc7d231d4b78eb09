package com.cydavik.kxusgui.toolbar.action;

import com.cydavik.kxusgui.toolbar.KvmTargetWindow;

/**
 * Toolbar "Power" drop-down: the toolbar opens its menu. A failed or denied power operation
 * turns it off for the rest of the session.
 */
public class UsbAction extends ButtonListener
{
	/**
	 * Once false, the drop-down stays disabled until setActive(true).
	 */
	private boolean active = true;

	public UsbAction(KvmTargetWindow window)
	{
		super(window);
	}

	@Override
	protected boolean isAvailable()
	{
		return active && window.hasPowerControl();
	}

	@Override
	protected void run()
	{
		// the menu is opened by the toolbar
	}

	public final void setActive(boolean active)
	{
		this.active = active;
		// Applied at once, so the widgets follow without waiting for the next update.
		update();
	}
}
