/*
 * Bridges the platform EventDispatcher to a single SWT Display. install must come first, since
 * display is null until then. A repeat install with the same display does nothing, and a different
 * display throws. After disposal, calls are dropped or report false, and exceptions are swallowed.
 */
package com.cydavik.kxusgui.toolbar.util;

import app.common.platform.runtime.EventDispatcher;

import org.eclipse.swt.widgets.Display;

public final class SwtDispatcher extends EventDispatcher
{
	private static Display display = null;

	private SwtDispatcher()
	{
	}

	@Override
	public final boolean isDispatchThread()
	{
		// A disposed display has no UI thread any more.
		if (display.isDisposed())
			return false;
		try
		{
			return display.getThread() == Thread.currentThread();
		}
		catch (final Exception e)
		{
			return false;
		}
	}

	@Override
	public final void invokeLater(Runnable r)
	{
		try
		{
			if (!display.isDisposed())
				display.asyncExec(r);
		}
		catch (final Exception e)
		{
			// ignored
		}
	}

	@Override
	public final void invokeAndWait(Runnable r)
	{
		try
		{
			if (!display.isDisposed())
				display.syncExec(r);
		}
		catch (final Exception e)
		{
			// ignored
		}
	}

	public static void install(Display disp)
	{
		if (display == null)
		{
			display = disp;
			setInstance(new SwtDispatcher());
		}
		else if (display != disp)
			throw new IllegalStateException();
	}
}
