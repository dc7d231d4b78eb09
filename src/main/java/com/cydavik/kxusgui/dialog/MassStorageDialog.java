/*
 * Shows a dialog page where the user picks a local drive and redirects it to the target server as
 * mass storage. createContent builds the widgets with a disabled placeholder combo. It then queues
 * a busy-indicator task on the display that lists drives on a worker thread while pumping UI
 * events. When listing ends it fills the combo, or closes the dialog if no drive qualifies. The
 * drives field stays null until then, which resetButtons relies on to keep OK disabled.
 * confirmSelection maps the combo index back into drives and connects the chosen drive.
 */
package com.cydavik.kxusgui.dialog;

import com.cydavik.kxusgui.drive.DriveLister;
import com.cydavik.kxusgui.toolbar.KvmTargetWindow;
import com.cydavik.kxusgui.toolbar.util.KvmUtils;
import com.cydavik.kxusgui.vmconfig.VmConfig.MediaType;
import nn.pp.common.Messages;
import nn.pp.rccore.TargetPort;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import nn.pp.vmcore.RedirectableObject;
import nn.pp.vmcore.VMCore.DriveType;
import nn.pp.vmcore.VmException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public final class MassStorageDialog extends VirtualMediaPage
{
	/**
	 * Filtered drive list in the same order as the combo entries, so combo index i is
	 * drives.get(i); null until background listing completes.
	 */
	private java.util.List<RedirectableObject> drives;
	private Combo driveCombo;
	private Button readWriteButton;

	public MassStorageDialog(KvmTargetWindow parent, Shell shell)
    {
		super(parent, shell, Messages.get("Connect Mass Storage Device"),  "icon_removable.png", MediaType.MASS_STORAGE);
    }

	@Override
	protected final void createContent()
	{
		Composite midComposite = new Composite(shell, SWT.NONE);
		midComposite.setLayout(KvmUtils.createGridLayoutWithMargins(1, 5, 10, 0));

		final Group localDriveGroup = KvmUtils.createGroup(midComposite, Messages.get("Local Drive"));
		localDriveGroup.setLayout(KvmUtils.createUniformGridLayout(2, 10, 10, 15, 0));

		final Label selectLabel = new Label(localDriveGroup, SWT.NONE);
		selectLabel.setText(Messages.get("Select a local drive to mount onto the target server."));
		selectLabel.setLayoutData(KvmUtils.createHorizontalGridData(2));

		// Starts disabled with a single placeholder entry, so no real drive can be chosen before
		// listing finishes.
		driveCombo = new Combo(localDriveGroup, SWT.READ_ONLY);
		driveCombo.setEnabled(false);
		driveCombo.add(Messages.get("Searching for drives ..."));
		driveCombo.select(0);
		driveCombo.setLayoutData(KvmUtils.createHorizontalGridData(1));

		readWriteButton = new Button(localDriveGroup, SWT.CHECK);
		readWriteButton.setText(Messages.get("Read-Write"));
		readWriteButton.setLayoutData(KvmUtils.createGridData(1, 1));
		readWriteButton.setEnabled(false);

		// List drives on a background thread while keeping the event loop running
		display.asyncExec(() -> BusyIndicator.showWhile(display, new Runnable() {
			// Volatile because the worker thread sets it and the UI thread polls it in the loop
			// below.
			private volatile boolean done = false;
			private java.util.List<RedirectableObject> drives;

			@Override
			public final void run()
			{
				// listDrives runs off the UI thread; display.wake wakes a sleeping event loop so
				// the while condition is checked again promptly.
				new Thread(() -> {
					drives = listDrives();
					done = true;
					display.wake();
				}).start();
				// Pumping events keeps the dialog responsive; the loop ends when the worker
				// finishes or the dialog is closed.
				while (!done && !shell.isDisposed())
				{
					KvmUtils.pumpEventLoop(display);
				}
				// If the dialog was closed during listing its widgets are gone, so nothing more is
				// touched.
				if (shell.isDisposed())
					return;
				if (drives.isEmpty())
				{
					shell.close();
					MessageDialog.showInfo(getParent(),
							getText(), Messages.get("There are no drives currently available.\nCancelling operation."));
					return;
				}
				// Publishing the list here is what stops resetButtons from forcing OK off.
				MassStorageDialog.this.drives = drives;
				driveCombo.removeAll();
				driveCombo.setEnabled(true);
				for (final RedirectableObject drive : drives)
					driveCombo.add(drive.getLongName());
				driveCombo.select(0);

				// The read-write checkbox is offered only when the target port's write level is
				// READWRITE.
				readWriteButton.setEnabled(app.getTargetPort().getWriteLevel() == TargetPort.WriteLevel.READWRITE);
				okButton.setEnabled(true);
			}
		}));
	}

	@Override
	protected final void resetButtons()
	{
		super.resetButtons();
		// Keeps OK disabled while listing is still running.
		if (drives == null)
			okButton.setEnabled(false);
	}

	@Override
	protected final void confirmSelection()
	{
		// A negative hub index skips this check; a non-negative index whose channel is already set
		// aborts with a warning.
		final int mappingIndex = settings.getHubIndex();
		if (mappingIndex >= 0 && settings.getChannel(mappingIndex) != null)
		{
			MessageDialog.showWarning(getDialogShell(), getText(), Messages.get("Cannot start Mass Storage redirection:\nInternal Error."));
			return;
		}
		// The last argument is the inverse of the checkbox, so an unticked box connects read-only.
		connectMedia(mappingIndex, drives.get(driveCombo.getSelectionIndex()), !readWriteButton.getSelection());
		if (failed)
			super.confirmSelection();
	}

	private java.util.List<RedirectableObject> listDrives()
	{
		final java.util.List<RedirectableObject> all = DriveLister.listDrives(log);
		final ArrayList<RedirectableObject> buf = new ArrayList<>();
		for (final RedirectableObject drive : all)
		{
			DriveType type = DriveType.UNKNOWN;
			try
			{
				type = drive.getDriveType(log);
			}
			catch (final IOException | VmException e)
			{
				log.log(Level.WARNING, "Exception trying to determine drive type of drive: " + drive.getLongName(), e);
			}
			// Keeps floppy, removable, internal and external hard-disk partitions, and UNKNOWN
			// drives, which includes drives whose type lookup threw, since type stays UNKNOWN
			// then; all other types are dropped.
			if (type == DriveType.FLOPPY || type == DriveType.REMOVABLE || type == DriveType.HARD_DISK_PARTITION || type == DriveType.HARD_DISK_PARTITION_EXTERNAL || type == DriveType.UNKNOWN)
				buf.add(drive);
		}
		return buf;
	}

	@Override
	protected final String describeMedia(RedirectableObject media)
	{
		return MessageFormat.format(Messages.get("Mass Storage Device {0}"), media.getLongName());
	}
}
