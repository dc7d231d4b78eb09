package com.cydavik.kxusgui.toolbar.action;

import com.cydavik.kxusgui.toolbar.KvmTargetWindow;

/**
 * Title bar close: closes the window.
 */
public final class TerminateAction extends ButtonListener
{
	public TerminateAction(KvmTargetWindow window)
	{
		super(window);
	}

	@Override
	protected void run()
	{
		// Same as ExitAction; always enabled.
		window.close();
	}
}
