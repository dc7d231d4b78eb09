package com.cydavik.kxusgui.toolbar.action;

import com.cydavik.kxusgui.toolbar.KvmTargetWindow;

/**
 * Connected devices, smart-card reader "Remove / Reinsert Card": the target sees the card
 * removed and inserted again.
 */
public final class AudioAction extends ButtonListener
{
	public AudioAction(KvmTargetWindow window)
	{
		super(window);
	}

	@Override
	protected boolean isAvailable()
	{
		// run() relies on this check: it needs a smart-card manager and a connected card.
		return window.getSmartCardManager() != null && window.getMediaState().getSmartCardConnection();
	}

	@Override
	protected void run()
	{
		window.getSmartCardManager().reinsertCard();
	}
}
