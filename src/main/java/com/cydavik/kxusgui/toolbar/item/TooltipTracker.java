/*
 * Watches the mouse over one control on behalf of the TooltipPopups registered with it. When the
 * mouse enters or hovers the control, a task polls the cursor every 100 ms and marks each popup
 * hovered only while the cursor lies inside its owner's bounds. Leaving the control stops polling
 * and clears every popup. The mouse listener is attached only while at least one popup is
 * registered.
 */
package com.cydavik.kxusgui.toolbar.item;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

/**
 * This class tracks a set of {@link TooltipPopup}s and for each one indicates
 * whether the mouse is in its bounds. While the mouse is over the control, a
 * polling timer task checks the cursor position.
 */
public final class TooltipTracker {
	private final Control control;
	private List<TooltipPopup> handlers = new ArrayList<>();
	/**
	 * This is true while a poll is scheduled, so enter and hover events do not queue a second
	 * polling chain.
	 */
	private boolean hoverPending = false;

	public TooltipTracker(Control control) {
		this.control = control;
		this.control.addDisposeListener(e -> {
            this.control.removeMouseTrackListener(this.mouseListener);
            this.stopPolling(this.control.getDisplay());
        });
	}

	public final Control getControl() {
		return this.control;
	}

	public final void addHandler(TooltipPopup handler) {
		// The listener is attached on the first handler and detached, with polling stopped, when
		// the last one is removed.
		if (this.handlers.size() == 0) {
			this.control.addMouseTrackListener(this.mouseListener);
		}
		this.handlers.add(handler);
	}

	public final void removeHandler(TooltipPopup handler) {
		this.handlers.remove(handler);
		// Clearing the hover makes the removed popup dispose its shell and cancel its timers.
		handler.setHovered(false);
		if (this.handlers.size() == 0) {
			this.control.removeMouseTrackListener(this.mouseListener);
			this.stopPolling(this.control.getDisplay());
		}
	}

	private void stopPolling(Display display) {
		display.timerExec(-1, this.pollTask);
		this.hoverPending = false;
	}

	private MouseTrackListener mouseListener = new MouseTrackListener() {
		@Override
		public final void mouseHover(MouseEvent e) {
			if (!TooltipTracker.this.hoverPending) {
				e.widget.getDisplay().timerExec(100, TooltipTracker.this.pollTask);
				TooltipTracker.this.hoverPending = true;
			}
		}

		@Override
		public final void mouseEnter(MouseEvent e) {
			if (!TooltipTracker.this.hoverPending) {
				e.widget.getDisplay().timerExec(100, TooltipTracker.this.pollTask);
				TooltipTracker.this.hoverPending = true;
			}
		}

		@Override
		public final void mouseExit(MouseEvent e) {
			TooltipTracker.this.stopPolling(e.widget.getDisplay());
			for (TooltipPopup handler : TooltipTracker.this.handlers) {
				handler.setHovered(false);
			}
		}
	};

	private Runnable pollTask = new Runnable() {
		@Override
		public final void run() {
			// Returning without rescheduling ends the polling chain once the control is disposed
			// or no handler is left.
			if (TooltipTracker.this.control.isDisposed() || TooltipTracker.this.handlers.size() == 0) {
				return;
			}
			Point screenPoint = TooltipTracker.this.control.getDisplay().getCursorLocation();
			for (TooltipPopup handler : TooltipTracker.this.handlers) {
				Rectangle ownerBounds = handler.getOwner().getBounds();
				// Owner bounds are relative to this control and are moved to display coordinates
				// before the cursor test.
				Point ownerDisplayAt = TooltipTracker.this.control.toDisplay(new Point(ownerBounds.x, ownerBounds.y));
				ownerBounds.x = ownerDisplayAt.x;
				ownerBounds.y = ownerDisplayAt.y;
				handler.setHovered(ownerBounds.contains(screenPoint));
			}
			// The task reschedules itself, so polling continues until stopPolling cancels it.
			TooltipTracker.this.control.getDisplay().timerExec(100, TooltipTracker.this.pollTask);
		}
	};
}
