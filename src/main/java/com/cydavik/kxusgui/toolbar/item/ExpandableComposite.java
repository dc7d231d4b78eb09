/*
 * Wraps a composite in a one-item ExpandBar that the constructor creates in the given parent, so
 * the composite is the item's control and the bar is what sits in the parent's layout. Layout data
 * given to the composite are forwarded to the bar and, when they are GridData, are kept along with
 * their minimum width. The expand and collapse handlers, which setExpanded also calls directly,
 * build a fresh GridData from the saved one with a new minimum width, lay out the bar and shell
 * again, and then pack the shell asynchronously. When no GridData was set, only the shell packing
 * runs.
 */
package com.cydavik.kxusgui.toolbar.item;

import com.cydavik.kxusgui.res.ResourceLoader;

import nn.pp.common.MonitorEntry;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ExpandEvent;
import org.eclipse.swt.events.ExpandListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ExpandBar;
import org.eclipse.swt.widgets.ExpandItem;

/**
 * A composite that sits in its own ExpandBar item. When the item is expanded
 * or collapsed, the bar's layout data and the shell are resized to fit.
 */
public final class ExpandableComposite extends Composite implements ExpandListener {
	private ExpandBar expandBar;
	private ExpandItem expandItem;
	private GridData savedLayoutData;
	private int savedMinWidth;

	private ExpandableComposite(Composite parent, int style, String text, Image image, boolean disposeImage) {
		// The bar is created first so that it becomes this composite's parent; the item created
		// next is bound to the composite through setControl.
		super(new ExpandBar(parent, SWT.NONE), SWT.NONE);
		this.expandBar = (ExpandBar) this.getParent();
		this.expandItem = new ExpandItem(this.expandBar, SWT.NONE);
		this.expandItem.setText(text);
		if (image != null) {
			this.expandItem.setImage(image);
			if (disposeImage) {
				// The image is disposed with the item only when the constructor loaded it itself,
				// as the icon-name constructor does.
				this.expandItem.addDisposeListener(e -> image.dispose());
			}
		}
		this.expandItem.setControl(this);
		this.expandBar.addExpandListener(this);
		// The listener is removed from the bar on dispose so the bar does not call into a disposed
		// composite.
		this.addDisposeListener(e -> this.expandBar.removeExpandListener(this));
	}

	public ExpandableComposite(Composite parent, String text, String iconName) {
		this(parent, SWT.NONE, text, ResourceLoader.loadImage(parent.getDisplay(), iconName), true);
	}

	public ExpandableComposite(Composite parent, String text) {
		this(parent, SWT.NONE, text, null, false);
	}

	@Override
	public final void setLayoutData(Object data) {
		if (data instanceof GridData) {
			// The caller's minimum width is saved here because itemExpanded overwrites it in the
			// copy it puts on the bar.
			this.savedLayoutData = (GridData) data;
			this.savedMinWidth = this.savedLayoutData.minimumWidth;
		} else {
			this.savedLayoutData = null;
		}
		this.expandBar.setLayoutData(data);
	}

	public final void setExpanded(boolean expand) {
		this.expandItem.setExpanded(expand);
		if (expand) {
			// The handler is called directly with a null event, so neither handler may read its
			// event argument.
			this.itemExpanded(null);
		} else {
			this.itemCollapsed(null);
		}
	}

	public final void addExpandListener(ExpandListener listener) {
		this.expandBar.addExpandListener(listener);
	}

	private void packShell() {
		try {
			// This raises the composite to the top of its siblings' drawing order, then packs the
			// shell in a later asyncExec so pending layout work runs first; any exception, such as
			// from a widget disposed before a runnable runs, is ignored.
			this.getDisplay().asyncExec(() -> {
				try {
					this.moveAbove(null);
					this.getDisplay().asyncExec(() -> {
						try {
							this.getShell().pack();
						} catch (Exception e) {
							// do nothing
						}
					});
				} catch (Exception e) {
					// do nothing
				}
			});
		} catch (Exception e) {
			// do nothing
		}
	}

	private GridData copyLayoutData() {
		// A fresh GridData is filled field by field so the caller's object, still held in
		// savedLayoutData, is never changed.
		GridData data = new GridData();
		data.exclude = this.savedLayoutData.exclude;
		data.grabExcessHorizontalSpace = this.savedLayoutData.grabExcessHorizontalSpace;
		data.grabExcessVerticalSpace = this.savedLayoutData.grabExcessVerticalSpace;
		data.heightHint = this.savedLayoutData.heightHint;
		data.horizontalAlignment = this.savedLayoutData.horizontalAlignment;
		data.horizontalIndent = this.savedLayoutData.horizontalIndent;
		data.horizontalSpan = this.savedLayoutData.horizontalSpan;
		data.minimumHeight = this.savedLayoutData.minimumHeight;
		data.minimumWidth = this.savedLayoutData.minimumWidth;
		data.verticalAlignment = this.savedLayoutData.verticalAlignment;
		data.verticalIndent = this.savedLayoutData.verticalIndent;
		data.verticalSpan = this.savedLayoutData.verticalSpan;
		data.widthHint = this.savedLayoutData.widthHint;
		return data;
	}

	@Override
	public final void itemExpanded(ExpandEvent event) {
		if (this.savedLayoutData != null) {
			this.savedMinWidth = this.savedLayoutData.minimumWidth;
			GridData data = this.copyLayoutData();
			// The minimum width becomes the composite's preferred width; for example, a preferred
			// width of 180 gives 180, or 188 when extra padding is needed.
			data.minimumWidth = this.computeSize(-1, -1).x;
			if (MonitorEntry.isExtraPaddingNeeded()) {
				data.minimumWidth += 8;
			}
			// The item height is set to the preferred height so the expanded area shows the whole
			// composite.
			this.expandItem.setHeight(this.computeSize(-1, -1).y);
			this.expandBar.setLayoutData(data);
			this.layout();
			this.expandBar.layout();
			this.getShell().layout(true, true);
		}
		this.packShell();
	}

	@Override
	public final void itemCollapsed(ExpandEvent event) {
		if (this.savedLayoutData != null) {
			GridData data = this.copyLayoutData();
			// The caller's minimum width, saved with the layout data, is restored.
			data.minimumWidth = this.savedMinWidth;
			this.expandBar.setLayoutData(data);
			this.expandBar.layout();
			this.getShell().layout(true, true);
		}
		this.packShell();
	}
}
