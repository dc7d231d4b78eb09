package com.cydavik.kxusgui.toolbar.action;

import com.cydavik.kxusgui.toolbar.KvmTargetWindow;

/**
 * Closes the window; no button shows it.
 */
public final class ExitAction extends ButtonListener
{
	public ExitAction(KvmTargetWindow window)
	{
		super(window);
	}

	/**
	 * Same as the title bar close; with no isAvailable override it is always enabled.
	 */
	@Override
	protected void run()
	{
		window.close();
	}
}
