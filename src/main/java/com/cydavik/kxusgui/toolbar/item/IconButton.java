/*
 * Button whose image is chosen by icon name: names starting with "gtk-" come from ImageRegistry,
 * and any other name, null included, goes to ResourceLoader.
 */
package com.cydavik.kxusgui.toolbar.item;

import com.cydavik.kxusgui.res.ResourceLoader;
import com.cydavik.kxusgui.toolbar.util.ImageRegistry;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

/**
 * A button whose image can be set by icon name, either a stock "gtk-" icon or
 * an image resource.
 */
public class IconButton extends Button {
	public IconButton(Composite parent, int style) {
		super(parent, style);
	}

	public IconButton(Composite parent) {
		this(parent, SWT.PUSH);
	}

	/**
	 * An empty override lets SWT's Button be subclassed.
	 */
	@Override
	protected void checkSubclass() {
	}

	private void applyImage(Image image) {
		if (image != null) {
			this.setImage(image);
			// Each image applied here is disposed when the button is disposed.
			this.addDisposeListener(e -> image.dispose());
		} else {
			this.setImage(null);
		}
	}

	public final void setIconName(String iconName) {
		if (iconName != null && iconName.startsWith("gtk-")) {
			Image image = ImageRegistry.getInstance().get(this.getDisplay(), iconName, 4);
			this.applyImage(image);
		} else {
			Image image = ResourceLoader.loadImage(this.getDisplay(), iconName);
			this.applyImage(image);
		}
	}
}
