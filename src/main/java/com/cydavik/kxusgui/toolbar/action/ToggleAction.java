package com.cydavik.kxusgui.toolbar.action;

import com.cydavik.kxusgui.toolbar.KvmTargetWindow;

import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Widget;

/**
 * A job that is on or off; check menu items show its state.
 */
public abstract class ToggleAction extends ButtonListener
{
	private boolean selected;

	protected ToggleAction(KvmTargetWindow window)
	{
		super(window);
	}

	/**
	 * Pushes the state to every registered widget; only menu items show it.
	 */
	public final void setSelected(boolean selected)
	{
		this.selected = selected;
		for (Widget widget : getWidgets())
		{
			apply(widget);
		}
	}

	/**
	 * Final, so the enabled state is always applied first and the selection after it.
	 */
	@Override
	final void apply(Widget widget)
	{
		super.apply(widget);
		if (widget instanceof MenuItem && ! widget.isDisposed())
		{
			((MenuItem) widget).setSelection(selected);
		}
	}
}
