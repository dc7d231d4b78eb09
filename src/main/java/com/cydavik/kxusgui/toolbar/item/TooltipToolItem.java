package com.cydavik.kxusgui.toolbar.item;

import com.cydavik.kxusgui.codec.StreamReader;
import com.cydavik.kxusgui.toolbar.item.TooltipPopup.TooltipOwner;

import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * A tool item with a {@link #setToolTipText(String)} method that wraps the
 * text and shows it through a {@link TooltipPopup} instead of the native
 * tooltip.
 */
public final class TooltipToolItem extends ToolItem implements TooltipOwner {
	private String toolTipText = null;
	private final TooltipPopup tooltipHandler;

	public TooltipToolItem(ToolBar parent, TooltipTracker tracker, int style) {
		super(parent, style);
		this.tooltipHandler = new TooltipPopup(tracker, this);
	}

	@Override
	public final Shell getShell() {
		// Returns the toolbar's shell, which TooltipPopup uses as the parent of its popup shell
		// and to find the monitor.
		return this.getParent().getShell();
	}

	@Override
	protected final void checkSubclass() {
	}

	@Override
	public final void setToolTipText(String argToolTipText) {
		// No native tooltip is set. Only the popup shows the text, which is wrapped at 60 columns.
		this.toolTipText = StreamReader.wrapLines(argToolTipText, 60);
		this.tooltipHandler.show();
	}

	@Override
	public final String getToolTipText() {
		return this.toolTipText;
	}
}
