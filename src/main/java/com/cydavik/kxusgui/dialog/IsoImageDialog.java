/*
 * Lists ISO image files in a single-selection dialog and returns the chosen file path.
 * createContent builds the list in a disabled "searching" state and queues a task that runs
 * KvmUtils.findIsoFiles on a worker thread while the SWT event loop keeps running. When the search
 * ends, the task either closes the dialog with a warning or fills the list with readable labels,
 * recording each label's full path in isoPaths. A double-click or OK runs confirmSelection, which
 * maps the selected label back to its path for getSelectedPath.
 */
package com.cydavik.kxusgui.dialog;

import java.io.File;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;

import com.cydavik.kxusgui.codec.StreamReader;
import com.cydavik.kxusgui.toolbar.util.KvmUtils;
import nn.pp.common.Messages;

public final class IsoImageDialog extends BasePage {

	private final Logger logger;
	/**
	 * Maps each displayed list label to its file path; insertion order matches the order in which
	 * entries are added to the list.
	 */
	private final Map<String, String> isoPaths;

	/**
	 * Stays null until confirmSelection sees exactly one selected label.
	 */
	private String selectedPath = null;
	private List isoList;

	public IsoImageDialog(Shell parent, Logger logger) {
		super(parent, Messages.get("Local ISO Image"), "gtk-cdrom", okButtons);
		this.logger = logger;
		this.isoPaths = new LinkedHashMap<>();
	}

	public final String getSelectedPath() {
		return selectedPath;
	}

	@Override
	protected final void createContent() {
		Composite container = new Composite(shell, SWT.NONE);
		container.setLayout(KvmUtils.createGridLayoutWithMargins(1, 5, 10, 0));

		Label label = new Label(container, SWT.NONE);
		label.setText(Messages.get("Select a local ISO Image to mount onto the target server."));
		label.setLayoutData(KvmUtils.createHorizontalGridData(1));

		isoList = new List(container, SWT.BORDER | SWT.V_SCROLL | SWT.SINGLE);
		GridData gd = KvmUtils.createFillGridData();
		gd.minimumHeight = 150;
		isoList.setLayoutData(gd);
		// The list stays disabled with a placeholder entry until the search finishes, so the
		// placeholder can't be selected.
		isoList.setEnabled(false);
		isoList.add(Messages.get("Searching for ISO Files ..."));
		isoList.addSelectionListener(KvmUtils.createSelectionListener(evt -> {
			if (okButton != null) {
				okButton.setEnabled(isoList.getSelection().length > 0);
			}
		}));
		isoList.addMouseListener(KvmUtils.createMouseDoubleClickListener(evt -> {
			// A double-click confirms directly only when exactly one entry is selected.
			if (isoList.getSelection().length == 1) {
				confirmSelection();
			}
		}));

		display.asyncExec(() -> BusyIndicator.showWhile(display, new Runnable() {
			// Written by the worker thread and read by the UI loop; the volatile write comes after
			// isoFiles is assigned, so that list is visible once finished reads true.
			private volatile boolean finished = false;
			private java.util.List<String> isoFiles;

			@Override
			public final void run() {
				// Search for ISO files in a separate thread, so we can keep
				// the GUI responsive.
				new Thread(() -> {
					isoFiles = KvmUtils.findIsoFiles(logger);
					finished = true;
					// Wakes the UI thread from its sleep in the pump loop so it sees finished
					// promptly.
					display.wake();
				}).start();

				// Keeps handling UI events until the search ends or the dialog is disposed.
				while (!finished && !shell.isDisposed()) {
					KvmUtils.pumpEventLoop(display);
				}

				// If the dialog was closed in the meantime for some reason,
				// don't mess with it and just quit.
				if (shell.isDisposed()) {
					return;
				}

				if (isoFiles.isEmpty()) {
					// The dialog is closed before the warning is shown, so the warning is parented
					// to the parent shell.
					shell.close();

					MessageDialog.showWarning(
							getParent(),
							getText(),
							Messages.get("There are no local ISO images currently available.\nCancelling operation.")
					);
					return;
				}

				isoList.removeAll();
				isoList.setEnabled(true);

				for (String path : isoFiles) {
					final String key;
					final String value;

					// Paths that StreamReader.isEmpty reports as empty are shown unchanged.
					if (StreamReader.isEmpty(path)) {
						key = path;
						value = path;
					} else {
						String[] parts = path.split(Pattern.quote(File.separator));

						// A path needs at least five separator parts to be relabelled; e.g.
						// "/run/media/user/USB/dir/a.iso" splits to "", run, media, user, USB, dir,
						// a.iso and becomes "dir/a.iso on USB".
						if (parts.length >= 5) {
							String folder = parts[4];
							String name = StreamReader.joinArray(Arrays.copyOfRange(parts, 5, parts.length), File.separator);

							key = MessageFormat.format("{0} on {1}", name, folder);
							value = path;
						} else {
							key = path;
							value = path;
						}
					}

					isoPaths.put(key, value);
					isoList.add(key);
				}
			}
		}));
	}

	@Override
	protected final void resetButtons() {
		super.resetButtons();
		// OK starts disabled, and the list's selection listener enables it.
		okButton.setEnabled(false);
	}

	@Override
	protected final void confirmSelection() {
		String[] selection = isoList.getSelection();

		if (selection != null && selection.length == 1) {
			// Only a single selected label is translated; otherwise selectedPath keeps its
			// previous value and the dialog still confirms.
			selectedPath = isoPaths.get(selection[0]);
		}

		super.confirmSelection();
	}

}
