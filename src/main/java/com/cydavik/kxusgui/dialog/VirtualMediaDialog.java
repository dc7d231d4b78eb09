/*
 * Builds and runs the CD-ROM redirection dialog, which offers three mutually exclusive sources: a
 * local optical drive, a local ISO file, or an ISO image on a remote file server. The constructor
 * groups the session's remote images by host. createContent builds the controls with all three
 * radio buttons disabled, then scans local drives on a worker thread while the UI thread keeps
 * pumping events, and enables the choices once the scan ends. confirmSelection validates the
 * chosen source and hands local media to connectMediaChecked or connectMedia in VirtualMediaPage.
 * Remote images go straight to the session, with a SessionListener registered only while the task
 * runs.
 */
package com.cydavik.kxusgui.dialog;

import static com.cydavik.kxusgui.codec.StreamReader.isEmpty;

import com.cydavik.kxusgui.drive.DriveLister;
import com.cydavik.kxusgui.drive.NamedDrive;
import com.cydavik.kxusgui.toolbar.KvmTargetWindow;
import com.cydavik.kxusgui.toolbar.item.IconButton;
import com.cydavik.kxusgui.toolbar.util.KvmUtils;
import com.cydavik.kxusgui.vmconfig.VmConfig.MediaType;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.logging.Level;

import nn.pp.common.Messages;
import nn.pp.rccore.ConnectionException;
import nn.pp.rccore.ProfileNotifier;
import nn.pp.rccore.RcCore;
import nn.pp.rccore.RemoteIso;
import nn.pp.rccore.VirtualMediaInfo;
import nn.pp.rccore.impl.rfb.MediaStatus;
import nn.pp.common.Platform;
import nn.pp.common.Event2;
import nn.pp.vmcore.RedirectableObject;
import nn.pp.vmcore.VMCore;
import nn.pp.vmcore.VmException;
import nn.pp.vmcore.impl.RedirectedObject;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * The superclass receives MediaType.CDROM as connectFlags, so local drives and ISO files are
 * stored with that type, while SessionListener stores remote images as MediaType.REMOTE_ISO.
 */
public final class VirtualMediaDialog extends VirtualMediaPage {
	/**
	 * Horizontal indent of the controls below each radio button
	 */
	private static final int indentWidth = Platform.isWindows() ? 16 : 26;

	/**
	 * The session
	 */
	private final RcCore session;

	/**
	 * Map of remote iso images. Key is the hostname, Values are the image filenames.
	 */
	private final HashMap<String, List<String>> remoteIsoImages;

	/**
	 * List of local CD-ROM drives
	 */
	private List<RedirectableObject> localDrives;

	/**
	 * Selected ISO image (full path)
	 */
	private String isoPath;

	/**
	 * Each radio button owns a group of dependent controls that updateControls enables only while
	 * that button is selected.
	 */
	private Button localDriveButton;
	private Combo localDriveCombo;

	private Button isoImageButton;
	private Text isoPathText;
	private IconButton browseButton;

	private Button remoteIsoButton;
	private Combo remoteServerCombo;
	private Combo remoteImageCombo;
	private Text fileUserText;
	private Text filePasswordText;
	private Label hostnameLabel;
	private Label imageLabel;
	private Label userLabel;
	private Label passwordLabel;

	/**
	 * Constructor
	 *
	 * @param kvmWindow
	 *            The main window
	 * @param parentShell
	 *            The parent shell
	 */
	public VirtualMediaDialog(final KvmTargetWindow kvmWindow, final Shell parentShell) {
		super(kvmWindow, parentShell, Messages.get("Connect CD-ROM Drive / ISO Image"), "gtk-cdrom", MediaType.CDROM);
		session = kvmWindow.getRcCore();

		// extract known remote iso images
		HashMap<String, List<String>> map = new LinkedHashMap<>();
		// Groups the flat image list by host: for (h1,a), (h2,b), (h1,c) the map becomes h1 -> [a,
		// c], h2 -> [b]. LinkedHashMap keeps hosts in first-seen order, and the server combo lists
		// them in that order.
		for (VirtualMediaInfo imgName : session.getRemoteIsoImages()) {
			List<String> list = map.get(imgName.getHost());
			if (list == null) {
				list = new ArrayList<>();
				map.put(imgName.getHost(), list);
			}
			list.add(imgName.getImage());
		}
		remoteIsoImages = map;
	}

	/**
	 * Setup correct layout
	 */
	@Override
	protected final void createContent() {
		// setup main composite
		final Composite mainComposite = new Composite(shell, SWT.NONE);
		mainComposite.setLayout(KvmUtils.createGridLayoutWithMargins(1, 5, 10, 0));

		// create main redirection group
		final Group cdRomGroup = KvmUtils.createGroup(mainComposite, Messages.get("CD-ROM Drive / ISO Image"));
		cdRomGroup.setLayout(KvmUtils.createGridLayoutWithMargins(1, 10, 10, 0));

		// add introduction
		final Label introLabel = new Label(cdRomGroup, SWT.NONE);
		introLabel.setText(Messages.get("Select a CD-ROM drive or ISO Image to mount onto the target server."));
		introLabel.setLayoutData(KvmUtils.createHorizontalGridData(1));

		// add local drive button
		localDriveButton = new Button(cdRomGroup, SWT.RADIO);
		localDriveButton.setText(Messages.get("Local CD-ROM Drive"));
		final GridData localDriveButtonData = KvmUtils.createGridData(1, 1);
		localDriveButtonData.verticalIndent = 10;
		localDriveButton.setLayoutData(localDriveButtonData);
		// The listener only re-syncs enablement; SWT deselects the sibling radio buttons in
		// cdRomGroup by itself.
		localDriveButton.addSelectionListener(KvmUtils.createSelectionListener(event -> updateControls()));

		// add local drive combo
		localDriveCombo = new Combo(cdRomGroup, SWT.READ_ONLY);
		// Placeholder item that stays until the background drive scan replaces the combo's
		// contents.
		localDriveCombo.add(Messages.get("Searching for drives ..."));
		localDriveCombo.select(0);
		final GridData localDriveComboData = KvmUtils.createHorizontalGridData(1);
		localDriveComboData.horizontalIndent = indentWidth;
		localDriveCombo.setLayoutData(localDriveComboData);

		// add local iso button
		isoImageButton = new Button(cdRomGroup, SWT.RADIO);
		isoImageButton.setText(Messages.get("Local ISO Image"));
		final GridData isoImageFileButtonData = KvmUtils.createGridData(1, 1);
		isoImageFileButtonData.verticalIndent = 10;
		isoImageButton.setLayoutData(isoImageFileButtonData);
		isoImageButton.addSelectionListener(KvmUtils.createSelectionListener(event -> updateControls()));

		// add iso selection controls
		final Composite fileComposite = new Composite(cdRomGroup, SWT.NONE);
		fileComposite.setLayout(KvmUtils.createGridLayoutWithMargins(2, 0, 10, 0));
		final GridData fileCompositeData = KvmUtils.createFillGridData();
		fileCompositeData.horizontalIndent = indentWidth;
		fileComposite.setLayoutData(fileCompositeData);

		// Read-only, so a path can only come from the browse dialog; only the file name is shown,
		// while the full path is kept in isoPath for confirmSelection.
		isoPathText = new Text(fileComposite, SWT.SINGLE | SWT.READ_ONLY | SWT.BORDER);
		isoPathText.setLayoutData(KvmUtils.createFillGridData());

		browseButton = new IconButton(fileComposite);
		browseButton.setText(Messages.get("Select ..."));
		browseButton.setIconName("gtk-find");
		browseButton.setLayoutData(KvmUtils.createGridData(1, 1));
		browseButton.addSelectionListener(KvmUtils.createSelectionListener(event -> {
			String path;

			// Windows gets the native dialog, starting in the user's home folder with an .iso
			// filter first; other platforms use IsoImageDialog.
			if (Platform.isWindows()) {
				// use native file dialog
				final FileDialog dialog = new FileDialog(shell, SWT.OPEN);
				dialog.setText(Messages.get("Select ISO Image"));
				dialog.setFilterPath(System.getProperty("user.home"));
				dialog.setFilterExtensions(new String[] { "*.iso", "*.*" });
				dialog.setFilterNames(new String[] { Messages.get("ISO Files"), Messages.get("All Files") });
				path = dialog.open();
			} else {
				final IsoImageDialog dialog = new IsoImageDialog(shell, log);
				dialog.open();
				path = dialog.getSelectedPath();
			}

			// A null path, as FileDialog.open returns on cancel, keeps the previous isoPath and
			// text unchanged.
			if (path != null) {
				isoPath = path;
				isoPathText.setText(new File(isoPath).getName());
			}
		}));

		// add iso button
		remoteIsoButton = new Button(cdRomGroup, SWT.RADIO);
		remoteIsoButton.setText(Messages.get("Remote Server ISO Image"));
		final GridData remoteIsoButtonData = KvmUtils.createGridData(1, 1);
		remoteIsoButtonData.verticalIndent = 10;
		remoteIsoButton.setLayoutData(remoteIsoButtonData);
		remoteIsoButton.addSelectionListener(KvmUtils.createSelectionListener(event -> updateControls()));

		// add remote selection controls
		final Composite remoteComposite = new Composite(cdRomGroup, SWT.NONE);
		final GridLayout remoteGridLayout = KvmUtils.createUniformGridLayout(2, 0, 10, 5, 0);
		remoteGridLayout.makeColumnsEqualWidth = true;
		remoteComposite.setLayout(remoteGridLayout);
		final GridData remoteCompositeData = KvmUtils.createFillGridData();
		remoteCompositeData.horizontalIndent = indentWidth;
		remoteComposite.setLayoutData(remoteCompositeData);

		hostnameLabel = new Label(remoteComposite, SWT.NONE);
		hostnameLabel.setText(Messages.get("Hostname:"));
		hostnameLabel.setLayoutData(KvmUtils.createGridData(1, 1));

		imageLabel = new Label(remoteComposite, SWT.NONE);
		imageLabel.setText(Messages.get("Image:"));
		imageLabel.setLayoutData(KvmUtils.createGridData(1, 1));

		remoteServerCombo = new Combo(remoteComposite, SWT.READ_ONLY);
		// With no remote images the combo holds only a placeholder; remoteIsoButton stays disabled
		// after the scan, and updateRemoteImages finds no list for that text, so the image combo
		// shows the placeholder too.
		if (remoteIsoImages.isEmpty()) {
			remoteServerCombo.add(Messages.get("No remote ISO images found"));
		} else {
			for (String hostname : remoteIsoImages.keySet()) {
				remoteServerCombo.add(hostname);
			}
		}

		remoteServerCombo.select(0);
		remoteServerCombo.setLayoutData(KvmUtils.createFillGridData());
		remoteServerCombo.addSelectionListener(KvmUtils.createSelectionListener(event -> updateRemoteImages()));

		remoteImageCombo = new Combo(remoteComposite, SWT.READ_ONLY);
		// Fills the image combo for the host at index 0, so it must run after remoteServerCombo
		// has its selection.
		updateRemoteImages();
		remoteImageCombo.setLayoutData(KvmUtils.createFillGridData());

		userLabel = new Label(remoteComposite, SWT.NONE);
		userLabel.setText(Messages.get("File Server Username:"));
		userLabel.setLayoutData(KvmUtils.createGridData(1, 1));

		passwordLabel = new Label(remoteComposite, SWT.NONE);
		passwordLabel.setText(Messages.get("File Server Password:"));
		passwordLabel.setLayoutData(KvmUtils.createGridData(1, 1));

		fileUserText = new Text(remoteComposite, SWT.SINGLE | SWT.BORDER);
		fileUserText.setLayoutData(KvmUtils.createFillGridData());

		filePasswordText = new Text(remoteComposite, SWT.SINGLE | SWT.BORDER | SWT.PASSWORD);
		filePasswordText.setLayoutData(KvmUtils.createFillGridData());

		// All three sources stay disabled until the drive scan finishes, so confirmSelection
		// cannot find the local drive button selected while localDrives is still null.
		localDriveButton.setEnabled(false);
		isoImageButton.setEnabled(false);
		remoteIsoButton.setEnabled(false);

		// No radio is selected yet at this point, so this disables every dependent control.
		updateControls();

		// create task to find local drives (might take a while)
		display.asyncExec(() -> BusyIndicator.showWhile(display, new Runnable() {
			private volatile boolean done = false;
			private List<RedirectableObject> devices;

			@Override
			public final void run() {
				// Drive detection runs off the UI thread. devices is assigned before the volatile
				// write to done, so the UI thread sees the list once it reads done as true.
				final Thread worker = new Thread(() -> {
					devices = findCdRomDrives();
					done = true;
					// wake up event loop
					display.wake();
				});
				worker.start();

				// The UI thread keeps dispatching events while it waits; display.wake in the
				// worker ends a blocked sleep so the loop checks done again. Closing the dialog
				// ends the wait early, and the results are dropped.
				while (!done && !shell.isDisposed()) // spin the event loop
					KvmUtils.pumpEventLoop(display);

				if (shell.isDisposed())
					return;

				// Once localDrives is non-null, resetButtons stops forcing OK off. It is assigned
				// before OK is enabled below.
				localDrives = devices;

				// update drive combo
				localDriveCombo.removeAll();
				if (devices.isEmpty()) {
					localDriveCombo.add(Messages.get("No local CD-ROM drive found"));
				} else {
					for (RedirectableObject device : devices) {
						localDriveCombo.add(device.getLongName());
					}
				}
				localDriveCombo.select(0);

				// The local drive choice is enabled only when at least one CD-ROM was found, and
				// the remote choice only when images are known; a local ISO is always offered.
				// Example: zero drives and two remote hosts leave the local choice disabled, ISO
				// selected and remote enabled.
				localDriveButton.setEnabled(!devices.isEmpty());
				isoImageButton.setEnabled(true);
				remoteIsoButton.setEnabled(!remoteIsoImages.isEmpty());
				if (devices.isEmpty()) {
					isoImageButton.setSelection(true);
				} else {
					localDriveButton.setSelection(true);
				}

				updateControls();

				okButton.setEnabled(true);
			}
		}));
	}

	/**
	 * Update GUI state
	 */
	@Override
	protected final void resetButtons() {
		super.resetButtons();

		// disable OK while scanning local drives
		if (localDrives == null) {
			okButton.setEnabled(false);
		}
	}

	/**
	 * Obtain VmCore and start the remote redirection
	 */
	@Override
	protected final void confirmSelection() {
		// The primary channel must have no settings entry yet; if it has one, the dialog refuses.
		// A negative index passes this check and is rejected later, by connectMediaChecked or by
		// the remote branch.
		final int channel = settings.getPrimaryIndex();
		if (channel >= 0 && settings.getChannel(channel) != null) {
			MessageDialog.showWarning(getDialogShell(), getText(), Messages.get("Cannot start CD-ROM/ISO redirection:\nInternal Error."));
			return;
		}

		if (localDriveButton.getSelection()) { // local drive
			// Combo indices match localDrives because the combo was filled from that same list in
			// the same order, and the button is enabled only when the list is non-empty.
			final RedirectableObject droid = localDrives.get(localDriveCombo.getSelectionIndex());
			// The checker runs inside the connect task and returns an exception instead of
			// throwing one. Only NamedDrive instances are probed; any other drive passes
			// unchecked. The drive is opened, its geometry read, and then closed, so the media can
			// be classified.
			connectMediaChecked(channel, droid, true, () -> {
				if (droid instanceof NamedDrive) {
					try {
						// the media must carry an ISO9660 file system
						final RedirectedObject obj = ((NamedDrive) droid).loadRedirectedObject(true, log);
						obj.open();
						obj.determineGeometry();
						obj.close();
						if (obj.getDriveType() != VMCore.DriveType.CDROM) {
							return new VmException(Messages.get("The selected media is not formatted with a ISO9660 file system."));
						}
					} catch (Exception e) {
						return new VmException(e);
					}
				}
				return null;
			});
		} else if (isoImageButton.getSelection()) { // local iso
			// The checks run in order and only the first failure is reported: a path chosen, a
			// case-insensitive .iso suffix, an existing regular file, read permission, then an
			// ISO9660 drive type. Example: a path ending in IMG.ISO passes the suffix test after
			// toLowerCase.
			if (isEmpty(isoPath)) {
				MessageDialog.showWarning(shell, getText(), Messages.get("Please select an ISO file to mount."));
			} else if (!isoPath.toLowerCase().endsWith(".iso")) {
				MessageDialog.showWarning(shell, getText(), Messages.get("The file you selected is not a valid ISO file."));
			} else {
				final File isoFile = new File(isoPath);
				if (!isoFile.exists() || !isoFile.isFile()) {
					MessageDialog.showWarning(shell, getText(), Messages.get("The selected ISO file does not exist."));
				} else if (!isoFile.canRead()) {
					MessageDialog.showWarning(shell, getText(), Messages.get("The selected ISO file is not readable."));
				} else {
					// Unlike a local drive, the file is classified here on the UI thread before
					// connecting, so connectMedia runs without a checker.
					final RedirectableObject droid = RedirectableObject.getIsoImage(isoFile);
					boolean isoValid = false;
					try {
						if (droid.getDriveType(log) != VMCore.DriveType.CDROM) {
							MessageDialog.showWarning(shell, getText(),
									Messages.get("The selected ISO file does not contain a valid ISO9660 file system."));
						} else {
							isoValid = true;
						}
					} catch (IOException | VmException e) {
						MessageDialog.showWarning(shell, getText(), Messages.get("The selected ISO file is not readable."));
					}
					if (isoValid) {
						final int finalChannel = channel;
						connectMedia(finalChannel, droid, true);
					}
				}
			}
		} else if (remoteIsoButton.getSelection()) { // remote iso
			// The remote path bypasses connectMediaChecked, so the negative-channel check is
			// repeated here.
			if (channel < 0) {
				MessageDialog.showWarning(shell, getText(), Messages.get("Cannot start Virtual Media redirection:\nInternal Error."));
			} else {
				final int finalChannel = channel;
				// The listener is registered before the request and removed after runTask returns,
				// so it reacts only to events that arrive while the task runs.
				final SessionListener sl = new SessionListener(finalChannel);

				// prevent others from grabbing the device
				app.setVmInUse(finalChannel, true);
				session.addNotificationListener(sl);
				session.addMediaListener(sl, 2);

				final RemoteIso s = new RemoteIso(1, finalChannel, //
						fileUserText.getText(), filePasswordText.getText(), remoteServerCombo.getText(), remoteImageCombo.getText());
				// The request is recorded before connecting; SessionListener clears it again when
				// one of its disconnect notifications arrives.
				app.setRemoteIso(s);
				runTask(() -> {
					try {
						session.connectRemoteIso(s);
					} catch (IOException | ConnectionException e) {
						showErrorDetail(Messages.get("Cannot start Virtual Media Redirection."), e);
					}
				});

				session.removeNotificationListener(sl);
				session.removeMediaListener(sl);
				app.setVmInUse(finalChannel, false);
			}
		}

		// failed is set, for example, by closeProgress when media is set up but not yet available;
		// in that case the base confirmSelection also runs.
		if (failed) {
			super.confirmSelection();
		}
	}

	/**
	 * Lists all drives and keeps only those whose type probes as CDROM. A drive whose probe throws
	 * is logged and left as UNKNOWN, so it is skipped instead of aborting the scan. This runs on
	 * the worker thread and touches no widgets.
	 */
	private List<RedirectableObject> findCdRomDrives() {
		final List<RedirectableObject> results = new ArrayList<>();

		for (RedirectableObject device : DriveLister.listDrives(log)) {
			VMCore.DriveType type = VMCore.DriveType.UNKNOWN;
			try {
				type = device.getDriveType(log);
			} catch (IOException | VmException e) {
				log.log(Level.WARNING, "Exception trying to determine drive type of drive: " + device.getLongName(), e);
			}
			if (type == VMCore.DriveType.CDROM)
				results.add(device);
		}

		return results;
	}

	/**
	 * Handle GUI element interaction.
	 */
	private void updateControls() {
		// enable individual controls when needed
		localDriveCombo.setEnabled(localDriveButton.getSelection());

		isoPathText.setEnabled(isoImageButton.getSelection());
		browseButton.setEnabled(isoImageButton.getSelection());

		hostnameLabel.setEnabled(remoteIsoButton.getSelection());
		remoteServerCombo.setEnabled(remoteIsoButton.getSelection());
		imageLabel.setEnabled(remoteIsoButton.getSelection());
		remoteImageCombo.setEnabled(remoteIsoButton.getSelection());

		userLabel.setEnabled(remoteIsoButton.getSelection());
		fileUserText.setEnabled(remoteIsoButton.getSelection());
		passwordLabel.setEnabled(remoteIsoButton.getSelection());
		filePasswordText.setEnabled(remoteIsoButton.getSelection());
	}

	/**
	 * Update remote ISO image combo box to reflect server selection
	 */
	private void updateRemoteImages() {
		// Images are looked up by the server combo's text. The placeholder text has no map entry,
		// so a null list and an empty list both produce the placeholder item.
		final String hostname = remoteServerCombo.getText();
		remoteImageCombo.removeAll();
		final List<String> imageNames = remoteIsoImages.get(hostname);
		if (imageNames == null || imageNames.isEmpty()) {
			remoteImageCombo.add(Messages.get("No remote ISO images found"));
		} else {
			for (String imageName : imageNames) {
				remoteImageCombo.add(imageName);
			}
		}

		remoteImageCombo.select(0);
	}

	@Override
	protected final String describeMedia(final RedirectableObject media) {
		// The label follows the selected radio button, not the argument, and the remote branch
		// ignores media entirely, so SessionListener can pass null. Local drives use the long
		// name, local ISOs the short name, and remote images the last path segment of the combo
		// text; for example, /share/os.iso becomes os.iso.
		if (localDriveButton.getSelection()) { // local drive
			return MessageFormat.format(Messages.get("CD-ROM Drive {0}"), media.getLongName());
		} else if (isoImageButton.getSelection()) { // local iso
			return MessageFormat.format(Messages.get("Local ISO Image {0}"), media.getShortName());
		} else if (remoteIsoButton.getSelection()) { // remote iso
			return MessageFormat.format(Messages.get("Remote ISO Image {0}"), new File(remoteImageCombo.getText()).getName());
		} else {
			return "";
		}
	}

	/**
	 * Receives session media events and notifications for one remote ISO request; slot is the
	 * channel being set up.
	 */
	final class SessionListener extends ProfileNotifier {
		private final int slot;
		private boolean connected = false;

		private SessionListener(final int slot) {
			this.slot = slot;
		}

		@Override
		public final void mediaStateChanged(final VirtualMediaInfo ev) {
			// An error status clears the slot. A connected status with event type 1 records the
			// channel as REMOTE_ISO and finishes the dialog. A pending one also records the
			// channel, but goes through closeProgress, which marks the task failed and tells the
			// user the media is waiting for the target.
			final MediaStatus status = new MediaStatus(0, ev.getStatus());
			if (status.isError()) {
				// error
				settings.clearChannel(slot);
				showStatusError(status);
			} else if (status.isConnected() && ev.getType() == 1) { // populated/connected
				settings.setChannel(slot, describeMedia(null), MediaType.REMOTE_ISO);
				finish();
			} else if (status.isPending() && ev.getType() == 1) { // set up, target not yet available
				settings.setChannel(slot, describeMedia(null), MediaType.REMOTE_ISO);
				closeProgress();
			}
		}

		@Override
		public final void onNotification(final Event2 event) {
			// Each of the four listed codes clears the slot and the stored remote ISO and informs
			// the user; every other code is ignored.
			switch (event.getCode()) {
			case 302055433:
			case 302055434:
			case 302055435:
			case 302055436:
				settings.clearChannel(slot);
				app.setRemoteIso(null);
				showInfo(Messages.get("Virtual Media disconnected by device"));
				break;
			default:
				break;
			}
		}
	}
}
