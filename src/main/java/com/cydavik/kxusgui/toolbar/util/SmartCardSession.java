/*
 * Reuses the smart card reader dialog without showing it, so a reader can be redirected by name.
 * selectPreferredReader needs a connection and a non-empty name. It starts redirection for the
 * first reader whose name matches exactly, otherwise logs a warning. saveReader stores nothing.
 */
package com.cydavik.kxusgui.toolbar.util;

import com.cydavik.kxusgui.codec.StreamReader;
import com.cydavik.kxusgui.dialog.SmartCardReaderDialog;
import com.cydavik.kxusgui.toolbar.KvmTargetWindow;

import java.util.logging.Level;

public final class SmartCardSession extends SmartCardReaderDialog
{
	public SmartCardSession(KvmTargetWindow kvmWindow)
	{
		super(kvmWindow, kvmWindow.getShell());
		this.display = kvmWindow.getShell().getDisplay();
	}

	public final void selectPreferredReader(String name)
	{
		if (connection == null || StreamReader.isEmpty(name))
			return;
		for (final String dev : connection.listReaders())
			if (name.equals(dev))
			{
				startRedirection(dev);
				return;
			}
		log.log(Level.WARNING, "Preferred SmartCard reader '" + name + "' not found!");
	}

	@Override
	protected final void saveReader(String device)
	{
		// nothing to save here
	}
}
