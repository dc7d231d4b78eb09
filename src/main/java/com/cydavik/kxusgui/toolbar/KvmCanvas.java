package com.cydavik.kxusgui.toolbar;

import java.awt.Dimension;

import nn.pp.rccore.RcCore;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;

/**
 * Shows the target's desktop as the engine reports it, unscaled or scaled to a size, with the
 * engine's messages over it. Pointer moves go to the canvas listener.
 */
public final class KvmCanvas extends Canvas
{
	/**
	 * Notified of pointer moves over the desktop, in canvas coordinates.
	 */
	public interface CanvasListener
	{
		/**
		 * Coordinates are canvas coordinates, also while the desktop is drawn scaled.
		 */
		void mouseMoved(int x, int y);
	}

	private final RcCore rcCore;
	private Dimension scaledSize;
	private CanvasListener canvasListener;

	public KvmCanvas(Composite parent, RcCore rcCore)
	{
		// NO_BACKGROUND because paint fills the whole client area itself; double buffering keeps
		// repaints from flickering.
		super(parent, SWT.NO_BACKGROUND | SWT.DOUBLE_BUFFERED);
		this.rcCore = rcCore;
		addListener(SWT.Paint, this::paint);
		addListener(SWT.MouseMove, event -> {
			if (canvasListener != null)
			{
				canvasListener.mouseMoved(event.x, event.y);
			}
		});
		// The engine holds one repaint listener; clearing it on dispose stops redraws of a
		// disposed canvas.
		rcCore.setRepaintListener(() -> {
			if (! isDisposed())
			{
				redraw();
			}
		});
		addDisposeListener(event -> rcCore.setRepaintListener(null));
	}

	public void setCanvasListener(CanvasListener listener)
	{
		this.canvasListener = listener;
	}

	/**
	 * The desktop is drawn to fill the given size.
	 */
	public void scaleTo(Dimension size)
	{
		scaledSize = size;
		redraw();
	}

	/**
	 * The desktop is drawn at its own size.
	 */
	public void resetScaling()
	{
		scaledSize = null;
		redraw();
	}

	public void setScaled(boolean scaled, Dimension size)
	{
		if (scaled)
		{
			scaleTo(size);
		}
		else
		{
			resetScaling();
		}
	}

	/**
	 * Draws again once the engine's renderer is set up.
	 */
	public void reinitialize()
	{
		redraw();
	}

	/**
	 * Takes the keyboard focus, so input goes to the target.
	 */
	public void activate()
	{
		if (! isDisposed())
		{
			forceFocus();
		}
	}

	@Override
	public Point computeSize(int widthHint, int heightHint, boolean changed)
	{
		// A hint replaces only its own dimension; the other comes from the scaled size or,
		// unscaled, from the desktop size.
		Dimension size = scaledSize != null ? scaledSize : rcCore.getDesktopSize();
		return new Point(widthHint != SWT.DEFAULT ? widthHint : size.width, heightHint != SWT.DEFAULT ? heightHint : size.height);
	}

	private void paint(Event event)
	{
		GC gc = event.gc;
		Rectangle area = getClientArea();
		gc.setBackground(getDisplay().getSystemColor(SWT.COLOR_BLACK));
		gc.fillRectangle(area);
		// Black shows beyond the desktop, dark gray over the desktop's own rectangle.
		Dimension size = scaledSize != null ? scaledSize : rcCore.getDesktopSize();
		gc.setBackground(getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY));
		gc.fillRectangle(0, 0, size.width, size.height);
		String message = rcCore.getMessage();
		if (message != null)
		{
			Point extent = gc.textExtent(message);
			gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_WHITE));
			// Centered in the visible part of the desktop and clamped at 0: area 800 wide, desktop
			// 1024, text 200 gives x = (800 - 200) / 2 = 300.
			gc.drawText(message, Math.max(0, (Math.min(area.width, size.width) - extent.x) / 2),
					Math.max(0, (Math.min(area.height, size.height) - extent.y) / 2), true);
		}
	}
}
