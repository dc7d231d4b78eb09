/*
 * Push button that keeps its tooltip text wrapped and feeds it to a TooltipPopup, which reads it
 * back through getToolTipText.
 */
package com.cydavik.kxusgui.toolbar.item;

import com.cydavik.kxusgui.codec.StreamReader;
import com.cydavik.kxusgui.toolbar.item.TooltipPopup.TooltipOwner;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * A push button with a {@link #setToolTipText(String)} method that wraps the
 * text and also shows it through a {@link TooltipPopup}.
 */
public final class TooltipButton extends IconButton implements TooltipOwner {
	private String toolTipText = null;
	private final TooltipPopup tooltipHandler;

	private TooltipButton(Composite parent, TooltipTracker tracker, int style) {
		super(parent, SWT.PUSH);
		this.tooltipHandler = new TooltipPopup(tracker, this);
	}

	public TooltipButton(Composite parent, TooltipTracker tracker) {
		this(parent, tracker, SWT.PUSH);
	}

	@Override
	protected final void checkSubclass() {
	}

	@Override
	public final void setToolTipText(String argToolTipText) {
		// The wrapped text is stored because the popup reads it through getToolTipText; the
		// popup's show() acts only while the button is hovered, and the same text is also set as
		// the native tooltip.
		this.toolTipText = StreamReader.wrapLines(argToolTipText, 60);
		this.tooltipHandler.show();
		super.setToolTipText(this.toolTipText);
	}

	@Override
	public final String getToolTipText() {
		return this.toolTipText;
	}
}
