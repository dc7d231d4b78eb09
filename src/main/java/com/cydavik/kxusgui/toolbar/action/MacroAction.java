package com.cydavik.kxusgui.toolbar.action;

import com.cydavik.kxusgui.dialog.SmartCardReaderDialog;
import com.cydavik.kxusgui.toolbar.KvmTargetWindow;

/**
 * "SmartCard Reader ...": opens the smart-card reader dialog; while it is off, the preferred
 * reader does not connect at start.
 */
public final class MacroAction extends ButtonListener
{
	public MacroAction(KvmTargetWindow window)
	{
		super(window);
	}

	@Override
	protected boolean isAvailable()
	{
		// Needs a session, a smart-card manager and a reader that the media state can still
		// connect.
		return hasSession() && window.getSmartCardManager() != null && window.getMediaState().canConnectSmartCard();
	}

	@Override
	protected void run()
	{
		new SmartCardReaderDialog(window, window.getActiveShell()).open();
	}
}
