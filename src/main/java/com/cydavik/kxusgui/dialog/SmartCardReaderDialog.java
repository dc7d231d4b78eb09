/*
 * Lets the user pick a local SmartCard reader and redirect it to the target through the window's
 * SmartCardConnection. createContent shows a disabled list, then a worker thread asks the
 * connection for reader names while the UI loop keeps running. Afterwards the dialog either closes
 * with a warning or fills the list and preselects the stored preferred reader. Confirming a single
 * reader calls startRedirection, which takes a free slot, registers a SmartCardListener and runs a
 * task that connects with the configured key or the session token. The listener records the slot's
 * channel on connect, finishes the dialog and saves the preference, and it clears the channel on
 * errors and fatal status.
 */
package com.cydavik.kxusgui.dialog;

import java.io.IOException;
import java.text.MessageFormat;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;

import com.cydavik.kxusgui.codec.StreamReader;
import com.cydavik.kxusgui.model.ConnectionSettings;
import com.cydavik.kxusgui.model.TargetPortSettings;
import com.cydavik.kxusgui.smartcard.SmartCardAdapter;
import com.cydavik.kxusgui.smartcard.SmartCardConnection;
import com.cydavik.kxusgui.toolbar.KvmTargetWindow;
import com.cydavik.kxusgui.toolbar.util.ImageRegistry;
import com.cydavik.kxusgui.toolbar.util.KvmUtils;
import com.cydavik.kxusgui.vmconfig.VmConfig;
import com.cydavik.smartcard.ConnectListener;
import com.cydavik.smartcard.ErrorListener;
import com.cydavik.smartcard.EventListener;
import com.cydavik.smartcard.IncompatibleProtocolException;
import com.cydavik.smartcard.SmartCardException;
import nn.pp.common.Messages;
import nn.pp.common.Event2;
import nn.pp.common.StatusListener;

public class SmartCardReaderDialog extends TaskDialog {

	/**
	 * Taken from the parent window at construction; when it is null, the search yields no readers
	 * and startRedirection refuses to start.
	 */
	protected final SmartCardConnection connection;
	/**
	 * Port settings whose preferred reader drives the preselection and the default state of the
	 * auto-connect checkbox.
	 */
	protected final TargetPortSettings config;

	private List readerList;
	private Button autoConnectButton;

	public SmartCardReaderDialog(KvmTargetWindow parent, Shell owner) {
		super(parent, owner, Messages.get("Connect SmartCard Reader"), "icon_smartcard.png");
		this.connection = parent.getSmartCardManager();
		this.config = parent.fetchPortSettings();
	}

	@Override
	protected final void createContent() {
		Composite container = new Composite(shell, SWT.NONE);
		container.setLayout(KvmUtils.createGridLayoutWithMargins(1, 5, 10, 0));

		Label label = new Label(container, SWT.NONE);
		label.setText(Messages.get("Select a SmartCard Reader to mount onto the target server."));
		label.setLayoutData(KvmUtils.createHorizontalGridData(1));

		readerList = new List(container, SWT.BORDER | SWT.V_SCROLL | SWT.SINGLE);
		GridData gd = KvmUtils.createFillGridData();
		gd.minimumHeight = 150;
		readerList.setLayoutData(gd);
		readerList.setEnabled(false);
		readerList.add(Messages.get("Searching for SmartCard Readers ..."));
		readerList.addSelectionListener(KvmUtils.createSelectionListener(evt -> updateButtons()));

		autoConnectButton = new Button(container, SWT.CHECK);
		autoConnectButton.setText(Messages.get("Automatically connect selected Reader at Startup"));
		autoConnectButton.setEnabled(false);
		// Starts checked when a preferred reader is already stored, and stays disabled until
		// exactly one reader is selected.
		autoConnectButton.setSelection(!StreamReader.isEmpty(config.getPreferredReader()));
		autoConnectButton.setLayoutData(KvmUtils.createGridData(1, 1));

		new Label(container, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(KvmUtils.createFillGridData());

		Composite notice = new Composite(container, SWT.NONE);
		notice.setLayout(KvmUtils.createGridLayoutWithMargins(2, 0, 20, 0));
		notice.setLayoutData(KvmUtils.createFillGridData());

		Label icon = new Label(notice, SWT.NONE);
		final Image image = ImageRegistry.getInstance().get(display, "gtk-info", 5);

		if (image != null) {
			icon.setImage(image);
			icon.addDisposeListener(evt -> image.dispose());
		}
		icon.setLayoutData(KvmUtils.createGridData(1, 1));

		Label label2 = new Label(notice, SWT.NONE);
		label2.setText(StreamReader.wrapLines(Messages.get("Connecting a Card Reader limits Virtual Media to one Mass Storage Device.\nAlso, if you intend on mounting Virtual Media or Audio, do so before connecting Card Reader."), 68));
		label2.setLayoutData(KvmUtils.createHorizontalGridData(1));

		display.asyncExec(() -> BusyIndicator.showWhile(display, new Runnable() {
			// Volatile so that the UI loop sees the flag, and the readers assigned before it, once
			// the worker sets it.
			private volatile boolean finished = false;
			// Stays null when there is no connection, and the check below treats that like an
			// empty result.
			private java.util.List<String> readers = null;

			@Override
			public final void run() {
				// Search for readers in a separate thread, so we can keep the GUI responsive.
				new Thread(() -> {
					if (connection != null) {
						readers = connection.listReaders();
					}
					finished = true;
					// Wakes the UI thread from its sleep in the pump loop.
					display.wake();
				}).start();

				while (!finished && !shell.isDisposed()) {
					KvmUtils.pumpEventLoop(display);
				}

				// Quit the dialogue immediately if it's been closed.
				if (shell.isDisposed()) {
					return;
				}

				// No SmartCard readers found?
				if (readers == null || readers.isEmpty()) {
					// The dialog closes before warning, so the warning is parented to the parent
					// shell.
					shell.close();

					MessageDialog.showWarning(
							getParent(),
							getText(),
							Messages.get("There are no SmartCard Readers currently available.\nCancelling operation.")
					);
					return;
				}

				// Update the list view and pre-select the entry that the user
				// configured if present.
				readerList.removeAll();
				readerList.setEnabled(true);

				for (int i = 0; i < readers.size(); i++) {
					String name = readers.get(i);
					readerList.add(name);

					// Preselects the stored preferred reader by exact name match; updateButtons
					// then enables OK when a match was selected.
					if (name.equals(config.getPreferredReader())) {
						readerList.select(i);
					}
				}
				updateButtons();
			}
		}));
	}

	@Override
	protected final void resetButtons() {
		super.resetButtons();
		okButton.setEnabled(false);
	}

	@Override
	protected final void confirmSelection() {
		String[] selection = readerList.getSelection();

		// A null or empty selection shows an error and leaves the dialog open.
		if (selection == null || selection.length != 1) {
			MessageDialog.showError(shell, getText(), Messages.get("Please select one SmartCard Reader!"));
		} else {
			startRedirection(selection[0]);
			if (failed) {
				super.confirmSelection();
			}
		}
	}

	private void updateButtons() {
		// Skips the update while the OK button doesn't exist yet; both controls follow the same
		// single-selection rule.
		if (okButton != null) {
			autoConnectButton.setEnabled(readerList.getSelection().length == 1);
			okButton.setEnabled(readerList.getSelection().length == 1);
		}
	}

	@Override
	protected final String getProgressMessage() {
		return Messages.get("SmartCard connection in progress. Please wait.");
	}

	protected final void startRedirection(final String reader) {
		// A negative slot means none is free; the slot must also have no channel yet and a
		// connection must exist, or redirection doesn't start.
		int slot = settings.findFreeSmartCardSlot();

		if (slot < 0 || settings.getChannel(slot) != null || connection == null) {
			MessageDialog.showError(
					getShell(),
					getText(),
					Messages.get("Cannot start SmartCard redirection:\nInternal Error.")
			);
			return;
		}

		// One listener serves all four callback interfaces, and the casts below choose which
		// addListener or removeListener overload is called.
		SmartCardListener listener = new SmartCardListener(connection, slot, reader);

		runTask(() -> {
			app.setSmartCardClosing(true);
			connection.addListener((ConnectListener) listener);
			connection.addListener((StatusListener) listener);
			connection.addListener((EventListener) listener);
			connection.addListener((ErrorListener) listener);

			try {
				ConnectionSettings loginSettings = app.getConnectionSettings();
				// The same session id is passed to both connect variants along with the chosen
				// slot and reader.
				int sessionId = app.getRcCore().getSessionId();

				// A configured key takes precedence over the authentication token
				if (!StreamReader.isEmpty(loginSettings.getEricKey())) {
					connection.connectWithEricKey(loginSettings.getHost(), loginSettings.getPort(), loginSettings.isSsl(),
							app.getTargetPort().getId(), sessionId, slot, loginSettings.getEricKey(), reader);
				} else {
					// Without a key, the session id is required; if it is missing, a
					// SmartCardException is thrown, and the catch below reports it through
					// showErrorDetail.
					if (StreamReader.isEmpty(loginSettings.getRdmSessionId())) {
						throw new SmartCardException(Messages.get("Authentication parameters missing!"));
					}
					connection.connectWithAuthToken(loginSettings.getHost(), loginSettings.getPort(), loginSettings.isSsl(),
							app.getTargetPort().getId(), sessionId, slot, loginSettings.getRdmSessionId(), reader);
				}
			} catch (IOException | SmartCardException e) {
				String summary = Messages.get("Cannot start SmartCard Redirection.");

				// Protocol mismatches get an explanatory warning instead of the generic error
				// detail.
				if (e instanceof IncompatibleProtocolException) {
					showWarning(summary + "\n\n" + Messages.get("The KX III User Station and this device have incompatible SmartCard feature protocol versions.\nPlease update your KX III User Station, or contact your System Administrator, if you require this feature."));
				} else {
					showErrorDetail(summary, e);
				}
			}
		});

		// Undoes the four registrations made inside the task, using the same interface casts, and
		// then clears the closing flag set at the task's start.
		connection.removeListener((ConnectListener) listener);
		connection.removeListener((StatusListener) listener);
		connection.removeListener((EventListener) listener);
		connection.removeListener((ErrorListener) listener);
		app.setSmartCardClosing(false);
	}

	protected void saveReader(String reader) {
		// Stores the reader only when the checkbox is checked; otherwise null is passed.
		app.savePreferredReader(autoConnectButton.getSelection() ? reader : null);
	}

	/**
	 * Connection callback for one redirection attempt, bound to one slot and one reader; owner is
	 * the dialog instance that created it.
	 */
	final class SmartCardListener extends SmartCardAdapter {

		private final SmartCardConnection session;
		private final int readerId;
		private final String readerName;
		/**
		 * Set when this listener itself disconnects the session; after that, onError still clears
		 * the channel but shows no error dialog.
		 */
		private boolean disconnected;
		private SmartCardReaderDialog owner;

		public SmartCardListener(SmartCardConnection session, int readerId, String readerName) {
			owner = SmartCardReaderDialog.this;
			this.session = session;
			this.readerId = readerId;
			this.readerName = readerName;
		}

		@Override
		public final void onConnected(String path) {
			// Records the slot as the SmartCard slot and labels its channel with the reader name
			// before finishing the dialog and saving the preference.
			owner.settings.setSmartCardSlot(readerId);
			owner.settings.setChannel(
					readerId,
					MessageFormat.format(Messages.get("SmartCard Reader {0}"), readerName),
					VmConfig.MediaType.SMART_CARD);

			owner.finish();
			owner.saveReader(readerName);
		}

		@Override
		public final void onError(Exception cause) {
			owner.settings.clearChannel(readerId);
			if (!disconnected) {
				owner.showErrorDetail(Messages.get("The SmartCard Reader has been disconnected from the target."), cause);
			}
		}

		@Override
		public final void onStatus(Event2 event) {
			// Fatal or error events free the slot and end the session, and every event, fatal or
			// not, is still passed to showStatusError.
			if (event.isFatal() || event.isError()) {
				owner.settings.clearChannel(readerId);
				disconnected = true;
				session.disconnect();
			}
			owner.showStatusError(event);
		}

		@Override
		public final void onRemoved(String path) {
			disconnected = true;
			session.disconnect();
			owner.showWarning(Messages.get("The selected SmartCard Reader has been removed."));
		}

		@Override
		public final void onAccessError() {
			owner.showWarning(Messages.get("Error accessing the Smart Card. Please make sure the card is inserted correctly and makes proper contact.\nIf the problem persists, contact your System Administrator."));
		}

		@Override
		public final void onCardError(String stateStr) {
			// The state string is ignored, so every card error shows the same access warning.
			onAccessError();
		}

	}

}
