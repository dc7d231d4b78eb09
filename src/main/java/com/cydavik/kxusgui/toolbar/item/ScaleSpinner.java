/*
 * Adds a row of five controls to a parent whose GridLayout has exactly five columns: a title
 * label, a spinner, a minimum label, a scale and a maximum label. The spinner and scale share a
 * range and value; each copies its selection to the other when the user changes it, and getValue
 * reads the spinner. Listeners given to addSelectionListener are wrapped so they hear changes from
 * both controls, with the event's data set to this ScaleSpinner.
 */
package com.cydavik.kxusgui.toolbar.item;

import java.util.HashMap;

import com.cydavik.kxusgui.toolbar.util.KvmUtils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Scale;
import org.eclipse.swt.widgets.Spinner;

/**
 * A title label, a spinner, and a scale with minimum and maximum labels, placed
 * in a parent grid that has 5 columns. The spinner and the scale are kept in
 * sync.
 */
public class ScaleSpinner {
	private final Label titleLabel;
	private final Label minLabel;
	private final Label maxLabel;
	private final Spinner spinner;
	private final Scale scale;

	private HashMap<SelectionListener, SelectionListener> listenerMap = new HashMap<SelectionListener, SelectionListener>();

	public ScaleSpinner(Composite parent, String title, int minimum, int maximum, int selection) {
		// Any other layout or column count is rejected, since the five controls must fill exactly
		// one grid row.
		if (!(parent.getLayout() instanceof GridLayout) || ((GridLayout) parent.getLayout()).numColumns != 5) {
			throw new IllegalArgumentException("Parent must have GridLayout with 5 columns");
		}
		// The initial selection is clamped to the range; for example, minimum 0, maximum 100 and
		// selection 150 give 100.
		if (selection < minimum) {
			selection = minimum;
		}
		if (selection > maximum) {
			selection = maximum;
		}

		this.titleLabel = new Label(parent, SWT.NONE);
		this.titleLabel.setLayoutData(createGridData(0));
		this.spinner = new Spinner(parent, SWT.BORDER);
		this.spinner.setLayoutData(createGridData(60));
		this.minLabel = new Label(parent, SWT.RIGHT);
		this.minLabel.setLayoutData(createGridData(40));
		this.scale = new Scale(parent, SWT.HORIZONTAL);
		this.scale.setLayoutData(createGridData(200));
		this.maxLabel = new Label(parent, SWT.LEFT);
		this.maxLabel.setLayoutData(createGridData(40));

		this.titleLabel.setText(title);
		this.setRange(minimum, maximum);
		this.setValue(selection);

		// These sync listeners are registered before any listener added through
		// addSelectionListener.
		this.scale.addSelectionListener(KvmUtils.createSelectionListener(e -> this.spinner.setSelection(this.scale.getSelection())));
		this.spinner.addSelectionListener(KvmUtils.createSelectionListener(e -> this.scale.setSelection(this.spinner.getSelection())));
	}

	private static GridData createGridData(int minimumWidth) {
		GridData gridData = KvmUtils.createHorizontalGridData(1);
		gridData.minimumWidth = minimumWidth;
		return gridData;
	}

	public final void setRange(int minimum, int maximum) {
		if (maximum <= minimum) {
			throw new IllegalArgumentException("Maximum must be greater than minimum");
		}
		// When the new minimum lies above the current maximum, the maximum is raised first,
		// because SWT ignores a minimum that is not below the current maximum; for example, going
		// from 0..100 to 200..300 sets 300, then 200.
		if (this.scale.getMaximum() < minimum) {
			this.scale.setMaximum(maximum);
			this.scale.setMinimum(minimum);
		} else {
			this.scale.setMinimum(minimum);
			this.scale.setMaximum(maximum);
		}
		if (this.spinner.getMaximum() < minimum) {
			this.spinner.setMaximum(maximum);
			this.spinner.setMinimum(minimum);
		} else {
			this.spinner.setMinimum(minimum);
			this.spinner.setMaximum(maximum);
		}
		this.minLabel.setText(Integer.toString(minimum));
		this.maxLabel.setText(Integer.toString(maximum));
	}

	public final void setValue(int value) {
		this.spinner.setSelection(value);
		this.scale.setSelection(value);
	}

	public final void setScaleEnabled(boolean enabled) {
		this.spinner.setEnabled(enabled);
		this.scale.setEnabled(enabled);
		this.titleLabel.setEnabled(enabled);
		this.minLabel.setEnabled(enabled);
		this.maxLabel.setEnabled(enabled);
	}

	public final int getValue() {
		return this.spinner.getSelection();
	}

	/**
	 * The proxy is added to both the spinner and the scale, so a listener sees a change from
	 * either one; the original listener is mapped to its proxy in listenerMap.
	 */
	public final void addSelectionListener(SelectionListener listener) {
		SelectionListener proxyListener = new SelectionListener() {
			@Override
			public final void widgetSelected(SelectionEvent e) {
				e.data = ScaleSpinner.this;
				listener.widgetSelected(e);
			}

			@Override
			public final void widgetDefaultSelected(SelectionEvent e) {
				e.data = ScaleSpinner.this;
				listener.widgetDefaultSelected(e);
			}
		};
		this.listenerMap.put(listener, proxyListener);
		this.spinner.addSelectionListener(proxyListener);
		this.scale.addSelectionListener(proxyListener);
	}
}
