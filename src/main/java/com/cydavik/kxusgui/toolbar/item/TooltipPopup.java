/*
 * Shows a dark shell below its owner once the owner has been hovered for 500 ms, driven by a
 * TooltipTracker that calls setHovered. The popup registers itself with the tracker on
 * construction and unregisters when the owner is disposed. Hovering schedules showTask once; show
 * builds and places the shell and schedules hideTask for 5000 ms later; leaving the owner disposes
 * the shell and cancels both timers.
 */
package com.cydavik.kxusgui.toolbar.item;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import com.cydavik.kxusgui.toolbar.util.KvmUtils;

/**
 * Shows a custom tooltip shell below its owner while the owner is hovered.
 */
public final class TooltipPopup {
	public interface TooltipOwner {
		public Rectangle getBounds();

		public Display getDisplay();

		public Shell getShell();

		public void addDisposeListener(DisposeListener listener);

		public String getToolTipText();
	}

	/**
	 * These colors are shared by all popups and created once, on the display of the first owner.
	 */
	private static Color backgroundColor;
	private static Color foregroundColor;

	private final TooltipOwner owner;
	private final TooltipTracker tracker;

	private Shell shell = null;
	private boolean hovered = false;
	private boolean showScheduled = false;
	private boolean visible = false;

	private Runnable hideTask = () -> TooltipPopup.this.hide();
	private Runnable showTask = () -> TooltipPopup.this.show();

	public TooltipPopup(TooltipTracker tracker, TooltipOwner owner) {
		this.owner = owner;
		this.tracker = tracker;
		if (foregroundColor == null) {
			foregroundColor = new Color(owner.getDisplay(), 255, 255, 255);
			backgroundColor = new Color(owner.getDisplay(), 52, 52, 52);
		}
		this.tracker.addHandler(this);
		owner.addDisposeListener(e -> TooltipPopup.this.tracker.removeHandler(TooltipPopup.this));
	}

	public final TooltipOwner getOwner() {
		return this.owner;
	}

	/*
	 * Show at the current position, not scheduled.
	 */
	final void show() {
		this.hide();
		String toolTipText = this.owner.getToolTipText();
		// The visible flag stays set after hideTask disposes the shell, so the tip does not
		// reappear until the hover ends and setHovered(false) clears the flag.
		if (this.hovered && toolTipText != null && !this.visible) {
			this.shell = new Shell(this.owner.getShell(), SWT.ON_TOP | SWT.TOOL | SWT.NO_FOCUS);
			this.shell.setBackground(backgroundColor);
			FillLayout noMarginLayout = new FillLayout();
			noMarginLayout.marginWidth = 8;
			noMarginLayout.marginHeight = 4;
			noMarginLayout.spacing = 0;
			this.shell.setLayout(noMarginLayout);
			Label label = new Label(this.shell, SWT.NONE);
			label.setForeground(foregroundColor);
			label.setBackground(backgroundColor);
			label.setText(toolTipText);
			Point labelCalculatedSize = this.shell.computeSize(SWT.DEFAULT, SWT.DEFAULT);
			Rectangle bounds = this.owner.getBounds();
			Point belowAt = new Point(bounds.x, bounds.y + bounds.height);
			// Owner bounds are taken as relative to the tracker's control and converted to display
			// coordinates there.
			Point positionAt = this.tracker.getControl().toDisplay(belowAt);
			Rectangle monitorArea = KvmUtils.getClientAreaOfShellMonitor(this.owner.getShell());
			// A tip that would pass the monitor's right edge is shifted left; for example, with a
			// monitor at x 0 and width 1920, a tip 200 wide at x 1850 moves to 1720.
			if (positionAt.x + labelCalculatedSize.x > monitorArea.x + monitorArea.width) {
				positionAt.x = monitorArea.x + monitorArea.width - labelCalculatedSize.x;
			}
			// This keeps the left edge on the monitor when the tip is wider than the monitor.
			positionAt.x = Math.max(positionAt.x, monitorArea.x);
			this.shell.setBounds(positionAt.x, positionAt.y, labelCalculatedSize.x, labelCalculatedSize.y);
			this.shell.setVisible(true);
			this.visible = true;
			this.owner.getDisplay().timerExec(5000, this.hideTask);
		}
	}

	/*
	 * Hide exactly what is visible. This does not alter the scheduled flags.
	 */
	private void hide() {
		if (this.shell != null) {
			this.shell.dispose();
			this.shell = null;
		}
	}

	/*
	 * Set the hovered state; schedules showing, or hides and cancels pending
	 * timers.
	 */
	public final void setHovered(boolean newHovered) {
		this.hovered = newHovered;
		if (this.hovered) {
			// showScheduled stays set until the hover ends, so repeated calls from the tracker's
			// polling do not restart the 500 ms delay.
			if (!this.showScheduled) {
				this.showScheduled = true;
				this.owner.getDisplay().timerExec(500, this.showTask);
			}
		} else {
			this.hide();
			if (this.visible) {
				// A delay of -1 cancels the pending timer for that runnable.
				this.owner.getDisplay().timerExec(-1, this.hideTask);
			}
			this.visible = false;
			if (this.showScheduled) {
				this.owner.getDisplay().timerExec(-1, this.showTask);
			}
			this.showScheduled = false;
		}
	}
}
