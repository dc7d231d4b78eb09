package com.cydavik.kxusgui.toolbar.action;

import com.cydavik.kxusgui.toolbar.KvmTargetWindow;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Widget;

/**
 * One job of a target window, bound to the buttons, tool items and menu items that start it. A
 * click on any of them runs the job; update() enables or disables all of them from the window's
 * state, which may be called before the window has a shell.
 */
public abstract class ButtonListener
{
	protected final KvmTargetWindow window;
	private final List<Widget> widgets = new ArrayList<Widget>();
	/**
	 * Starts true, so a click before the first update() runs the job.
	 */
	private boolean enabled = true;

	protected ButtonListener(KvmTargetWindow window)
	{
		this.window = window;
	}

	/**
	 * Binds a widget: its selection runs the job, and it follows the enabled state.
	 */
	public final void register(Widget widget)
	{
		widgets.add(widget);
		// Register a widget once: each call adds another selection listener, so a widget
		// registered twice runs the job twice per click.
		widget.addListener(SWT.Selection, this::clicked);
		apply(widget);
	}

	public final void unregister(Widget widget)
	{
		// The selection listener stays, so a click still runs the job while this action is
		// enabled.
		widgets.remove(widget);
	}

	public final boolean isEnabled()
	{
		return enabled;
	}

	public void update()
	{
		enabled = isAvailable();
		// Loops over a copy, so the list may change while the widgets are updated.
		for (Widget widget : new ArrayList<Widget>(widgets))
		{
			apply(widget);
		}
	}

	private void clicked(Event event)
	{
		// a radio item that loses its selection is not a click
		if (event.widget instanceof MenuItem && (((MenuItem) event.widget).getStyle() & SWT.RADIO) != 0
				&& ! ((MenuItem) event.widget).getSelection())
		{
			return;
		}
		// The state from the last update() decides, not the widget's own enabled state.
		if (enabled)
		{
			run();
		}
	}

	/**
	 * Whether the job can run now; by default always.
	 */
	protected boolean isAvailable()
	{
		return true;
	}

	/**
	 * The job a click starts.
	 */
	protected abstract void run();

	/**
	 * Whether a session with the target is running.
	 */
	protected final boolean hasSession()
	{
		return window.getConnectionState().isConnected() && window.isTargetNamed();
	}

	void apply(Widget widget)
	{
		// Disposed widgets stay in the list and are skipped here.
		if (widget.isDisposed())
		{
			return;
		}
		// Other widget types run the job on selection but are never enabled or disabled.
		if (widget instanceof MenuItem)
		{
			((MenuItem) widget).setEnabled(enabled);
		}
		else if (widget instanceof ToolItem)
		{
			((ToolItem) widget).setEnabled(enabled);
		}
		else if (widget instanceof Button)
		{
			((Button) widget).setEnabled(enabled);
		}
	}

	/**
	 * The live list, not a copy; ToggleAction uses it to push its selection.
	 */
	final List<Widget> getWidgets()
	{
		return widgets;
	}
}
