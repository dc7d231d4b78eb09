/*
 * Detects a stalled UI thread and ends the process. start runs tickTask, which stamps the time and
 * reschedules itself on the display, and a daemon Timer runs checkTask every second. Each check
 * with no tick for over 5000 ms counts a timeout; the third logs every thread's stack, notifies
 * the registry service and halts the JVM. All shared fields are guarded by lock, and shutdown
 * cancels both tasks and clears the singleton.
 */
package com.cydavik.kxusgui.toolbar.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.cydavik.kxusgui.dbus.InstanceRegistry;
import com.cydavik.kxusgui.service.KvmService;
import com.cydavik.kxusgui.service.ServiceException;

import org.eclipse.swt.widgets.Display;

public final class Watchdog
{
	private static Watchdog instance;
	private final Object lock = new Object();
	private final Logger logger;
	private final Display display;
	private final Thread uiThread;
	/**
	 * Written by tickTask via the display and by checkTask on the timer thread, always under lock.
	 */
	private long lastTickTime;
	private Timer timer;
	private int timeoutCount;
	private final Runnable tickTask = new Runnable()
	{
		@Override
		public final void run()
		{
			synchronized (lock)
			{
				lastTickTime = new Date().getTime();
				timeoutCount = 0;
				if (!display.isDisposed())
				{
					// 5000 / 5 is 1000 ms, so a responsive UI thread ticks about five times per
					// timeout window.
					display.timerExec(5000 / 5, tickTask);
				}
			}
		}
	};
	private final TimerTask checkTask = new TimerTask()
	{
		@Override
		public final void run()
		{
			synchronized (lock)
			{
				final long now = new Date().getTime();
				final long timeSinceLastTimeout = now - lastTickTime;
				if (timeSinceLastTimeout > 5000)
				{
					// Resetting the reference time spaces the counts. With a last tick at 0 ms,
					// checks exceed at about 6000, 12000 and 18000 ms, and the third count halts.
					lastTickTime = now;
					if (++timeoutCount >= 3)
					{
						logger.log(Level.SEVERE, "Watchdog timeout exceeded: " + timeoutCount + " times " + 5000 + " ms timeout: " + describeThreads());

						final KvmService service = InstanceRegistry.getRegistryService();
						try
						{
							service.sendError("Watchdog timeout");
							service.sendClose();
						}
						catch (final ServiceException e)
						{
							logger.log(Level.SEVERE, "Could not send onerror/onclose to KVM Client Registry", e);
						}

						// halt skips shutdown hooks, ending the process with status 1 even while
						// the UI thread is stuck.
						Runtime.getRuntime().halt(1);
					}
					else
					{
						logger.log(Level.WARNING, "Watchdog timeout: " + timeoutCount + " times " + 5000 + " ms timeout!");
					}
				}
			}
		}
	};

	public static Watchdog getInstance(Logger logger, Display display)
	{
		// Not synchronized; later calls return the first instance and ignore their arguments.
		if (instance == null)
			instance = new Watchdog(logger, display);
		return instance;
	}

	public static void shutdown()
	{
		if (instance != null)
		{
			// A timerExec delay of -1 cancels the pending tick.
			if (!instance.display.isDisposed())
				instance.display.timerExec(-1, instance.tickTask);
			if (instance.timer != null)
			{
				instance.timer.cancel();
				instance.timer = null;
			}
			instance = null;
		}
	}

	private Watchdog(Logger logger, Display display)
	{
		this.logger = logger;
		this.display = display;
		uiThread = display.getThread();
	}

	private String describeThreads()
	{
		String str = "\nMain Thread:";
		try
		{
			for (final StackTraceElement element : uiThread.getStackTrace())
			{
				str += "\n\tat " + element.toString();
			}
		}
		catch (final Exception e)
		{
			str += "\nCannot determine stack trace: " + e.getMessage();
		}

		final Map<Thread, StackTraceElement[]> map = Thread.getAllStackTraces();
		final List<Thread> threads = new ArrayList<>(map.keySet());
		threads.sort(new Comparator()
		{
			@Override
			public int compare(Object o1, Object o2)
			{
				final Thread t1 = (Thread) o1;
				final Thread t2 = (Thread) o2;
				return (int) (t1.getId() - t2.getId());
			}
		});
		for (final Thread t : threads)
		{
			// Skips the checking thread and the UI thread, whose stack is already printed first.
			if (t.equals(Thread.currentThread()) || t.equals(uiThread))
				continue;
			str += "\nThread \"" + t.getName() + "\" (" + t.getId() + "):";
			try
			{
				for (final StackTraceElement element : map.get(t))
				{
					str += "\n\tat " + element.toString();
				}
			}
			catch (final Exception e)
			{
				str += "\nCannot determine stack trace: " + e.getMessage();
			}
		}
		return str;
	}

	public final void start()
	{
		// Setting DISABLE_WATCHDOG to "1" disables it, and a second start while running does
		// nothing.
		if ("1".equals(System.getenv("DISABLE_WATCHDOG")))
			return;
		if (timer != null)
			return;
		// The direct first tick sets lastTickTime before the first check, which runs after 1000
		// ms.
		tickTask.run();
		timer = new Timer(true);
		timer.schedule(checkTask, 1000, 1000);
	}
}
