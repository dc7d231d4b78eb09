package com.cydavik.kxusgui.toolbar.util;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.widgets.Display;

/**
 * Gives GTK stock icons by name and GTK icon size (4 button, 5 drag and drop, 6 dialog). The
 * dialog icons come from the toolkit; any other stock icon can't be had and is drawn as a blank
 * placeholder of the size asked for. The caller disposes the image.
 */
public final class ImageRegistry
{
	private static final ImageRegistry instance = new ImageRegistry();

	private ImageRegistry()
	{
	}

	public static ImageRegistry getInstance()
	{
		return instance;
	}

	public final Image get(Display display, String stockName, int size)
	{
		// Size 6 or more gives 48 pixels, 5 gives 32, and anything else, 4 included, gives 16.
		final int pixels = size >= 6 ? 48 : size == 5 ? 32 : 16;
		final int systemIcon;
		switch (stockName)
		{
			case "gtk-dialog-error": systemIcon = SWT.ICON_ERROR; break;
			case "gtk-dialog-warning": systemIcon = SWT.ICON_WARNING; break;
			case "gtk-dialog-info": systemIcon = SWT.ICON_INFORMATION; break;
			case "gtk-dialog-question": systemIcon = SWT.ICON_QUESTION; break;
			default: systemIcon = SWT.NONE;
		}
		final Image image;
		// Only the four dialog names map to a system icon; any other name gets the blank
		// placeholder.
		if (systemIcon != SWT.NONE && display.getSystemImage(systemIcon) != null)
		{
			// A new image is made on each call, so the caller disposes it; the system image
			// belongs to the display and is not disposed here.
			image = new Image(display, pixels, pixels);
			final GC gc = new GC(image);
			final Image system = display.getSystemImage(systemIcon);
			// Scaled from the system icon's own bounds to the requested square.
			gc.drawImage(system, 0, 0, system.getBounds().width, system.getBounds().height, 0, 0, pixels, pixels);
			gc.dispose();
		}
		else
		{
			final ImageData blank = new ImageData(pixels, pixels, 24, new PaletteData(0xFF0000, 0xFF00, 0xFF));
			// A new byte array is all zero, so every pixel is fully transparent.
			blank.alphaData = new byte[pixels * pixels];
			image = new Image(display, blank);
		}
		return image;
	}
}
