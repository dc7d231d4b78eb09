package com.cydavik.kxusgui.toolbar.action;

import com.cydavik.kxusgui.toolbar.KvmTargetWindow;

import java.io.IOException;
import java.util.logging.Level;

/**
 * "Auto-sense Video": lets the target sense its video settings again.
 */
public final class AbsoluteModeAction extends ButtonListener
{
	public AbsoluteModeAction(KvmTargetWindow window)
	{
		super(window);
	}

	@Override
	protected boolean isAvailable()
	{
		// Offered only with a session and when the engine can auto-sense.
		return hasSession() && window.getRcCore().canAutoSense();
	}

	@Override
	protected void run()
	{
		try
		{
			window.getRcCore().autoSense();
		}
		catch (IOException e)
		{
			// A failure is only logged; the user gets no message.
			window.getLogger().log(Level.WARNING, "Could not auto-sense video", e);
		}
	}
}
