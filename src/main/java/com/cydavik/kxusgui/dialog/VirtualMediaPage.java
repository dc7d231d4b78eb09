/*
 * Connects a local drive or image through a per-channel VMCore and records the outcome for the
 * virtual media dialogs built on it. connectMediaChecked checks the channel and marks it in use,
 * then registers a MediaListener and runs the connect task, with an optional pre-check, under
 * runTask. Afterwards it removes the listener and releases the channel. MediaListener records
 * results in settings using the subclass's describeMedia and the connectFlags given at
 * construction.
 */
package com.cydavik.kxusgui.dialog;

import static com.cydavik.kxusgui.codec.StreamReader.isEmpty;

import com.cydavik.kxusgui.model.ConnectionSettings;
import com.cydavik.kxusgui.toolbar.KvmTargetWindow;

import java.text.MessageFormat;
import java.util.function.Supplier;

import nn.pp.common.Messages;
import nn.pp.rccore.TargetPort;
import nn.pp.common.Event2;
import nn.pp.vmcore.RedirectableObject;
import nn.pp.vmcore.VMCore;
import nn.pp.vmcore.VirtualMediaAdapter;
import nn.pp.vmcore.VmException;
import nn.pp.vmcore.policy.ErrorPolicy;

import org.eclipse.swt.widgets.Shell;

public abstract class VirtualMediaPage extends TaskDialog {
	private final int connectFlags;

	/**
	 * @param kvmWindow
	 *            the main window
	 * @param shell
	 *            the parent shell
	 * @param title
	 *            the page title
	 * @param iconName
	 *            the page icon
	 * @param connectFlags
	 *            the media type stored with the channel once connected
	 */
	public VirtualMediaPage(final KvmTargetWindow kvmWindow, final Shell shell, final String title, final String iconName,
			final int connectFlags) {
		super(kvmWindow, shell, title, iconName);
		this.connectFlags = connectFlags;
	}

	/**
	 * Obtain VmCore and start the remote redirection
	 */
	protected final void connectMediaChecked(final int channel, final RedirectableObject device,
			final boolean readOnly, final Supplier<Exception> checker) {
		final VMCore core;
		// A negative channel, or one without a VMCore, is rejected before anything is registered,
		// so this return needs no cleanup.
		if (channel < 0 || (core = app.getVmCore(channel)) == null) {
			MessageDialog.showWarning(shell, getText(), Messages.get("Cannot start Virtual Media redirection:\nInternal Error."));
			return;
		}
		final MediaListener mediaListener = new MediaListener(core, channel, device, readOnly);

		// prevent others from grabbing the device
		app.setVmInUse(channel, true);
		core.addNotificationListener(mediaListener);
		// Listeners are registered before the task starts, so no event from the connect attempt is
		// missed. The task catches every exception, so the removal and in-use reset below always
		// run after runTask returns.
		core.addVirtualMediaEventListener(mediaListener, 7);

		// do connect
		final Runnable task = () -> {
			try {
				// A checker hands back its problem as an Exception instead of throwing it;
				// rethrowing it here sends it through the same catch and reporting as any other
				// connect failure.
				if (checker != null) {
					final Exception verifyException = checker.get();
					if (verifyException != null)
						throw verifyException;
				}

				final TargetPort port = app.getTargetPort();
				final ConnectionSettings props = app.getConnectionSettings();
				final int rcId = app.getRcCore().getSessionId();

				// Authentication is chosen in a fixed priority: getEricKey, then getRdmSessionId,
				// then username and password, which must both be non-empty. With none of these
				// set, the VmException below is reported like any other failure.
				if (!isEmpty(props.getEricKey())) {
					core.connectVMWithEricKey(props.getHost(), props.getPort(), props.isSsl(), port.getNumber(), rcId, device,
							readOnly, VMCore.ConnectOptions.DEFAULT, props.getEricKey());
				} else if (!isEmpty(props.getRdmSessionId())) {
					core.connectVMWithRdmSession(props.getHost(), props.getPort(), props.isSsl(), port.getNumber(), rcId, device,
							readOnly, VMCore.ConnectOptions.DEFAULT, props.getRdmSessionId(), null, null);
				} else if (!isEmpty(props.getUsername()) && !isEmpty(props.getPassword())) {
					core.connectVMWithUserLogin(props.getHost(), props.getPort(), props.isSsl(), port.getNumber(), rcId,
							device, readOnly, VMCore.ConnectOptions.DEFAULT, props.getUsername(), props.getPassword());
				} else {
					throw new VmException(Messages.get("Authentication parameters missing!"));
				}
			} catch (Exception e) {
				final String prefix = Messages.get("Cannot start Virtual Media Redirection.");
				// Two specific VmException codes get explanatory warnings, and for the second the
				// text depends on readOnly. Every other exception, including checker results, goes
				// to showErrorDetail with the prefix.
				if (e instanceof VmException && ((VmException) e).getErrorCode() == 1610612738) {
					showWarning(prefix + "\n\n"
							+ Messages.get("The selected drive could not be opened exclusively. There is probably a file on the drive opened in another application. Please close the file or the other application and try again"));
				} else if (e instanceof VmException && ((VmException) e).getErrorCode() == 1610612742) {
					showWarning(prefix + "\n\n"
							+ (readOnly
									? Messages.get("The selected drive could not be locked for exclusive access. There is probably another Virtual Media session active using the same drive with read-write access. It is not possible to connect one USB drive multiple times when read-write access is used")
									: Messages.get("The selected drive could not be locked for exclusive access. There is probably another Virtual Media session active using the same drive. It is not possible to connect one USB drive multiple times when read-write access is used")));
				} else {
					showErrorDetail(prefix, e);
				}
			}
		};

		// this runs an inner event loop
		runTask(task);

		// cleanup
		core.removeNotificationListener(mediaListener);
		core.removeVirtualMediaEventListener(mediaListener);
		app.setVmInUse(channel, false);
	}

	protected final void connectMedia(final int channel, final RedirectableObject device, final boolean readOnly) {
		connectMediaChecked(channel, device, readOnly, null);
	}

	protected abstract String describeMedia(RedirectableObject media);

	@Override
	protected final String getProgressMessage() {
		return Messages.get("Virtual Media connection in progress. Please wait.");
	}

	protected final void closeProgress() {
		// Setting failed makes VirtualMediaDialog.confirmSelection run the base confirmSelection
		// after its task returns.
		failed = true;
		showInfo(Messages.get("The virtual media capability is set up but will not be available until the USB cable is connected or the target is powered on.\nPlease check your USB connectivity or see if the target is powered on."));
	}

	final class MediaListener extends VirtualMediaAdapter {
		private final VMCore core;
		private final int slot;
		private final RedirectableObject target;
		private final boolean readOnly;

		public MediaListener(final VMCore core, final int channel, final RedirectableObject target, final boolean readOnly) {
			this.core = core;
			slot = channel;
			this.target = target;
			this.readOnly = readOnly;
		}

		@Override
		public final ErrorPolicy getErrorPolicy() {
			return ErrorPolicy.IGNORE;
		}

		@Override
		public final void connected() {
			// The channel is recorded before finishWithError runs, so it is already marked as used
			// when the dialog finishes.
			settings.setChannel(slot, describeMedia(target), connectFlags);
			// The read-write reminder is built only for a read-write connect.
			final String details = readOnly ? null
					: MessageFormat
							.format(
									Messages.get("{0} successfully connected.\n\nThe drive is used with read-write access. Please ensure to safely remove the drive from the target operating system before disconnecting to avoid data loss."),
									describeMedia(target));
			finishWithError(details);
		}

		@Override
		public final void connectionLost(final Exception error) {
			settings.clearChannel(slot);
			showErrorDetail(Messages.get("The Virtual Media Device has been disconnected from the target."), error);
		}

		@Override
		public final void onNotification(final Event2 event) {
			// This one code is handled like a pending setup: the channel is recorded and the user
			// informed, with no status error shown. Every other notification reaches
			// showStatusError, and error or fatal ones first clear the slot and force the core to
			// disconnect.
			if (event.getCode() == 822214661) {
				settings.setChannel(slot, describeMedia(target), connectFlags);
				closeProgress();
				return;
			}
			if (event.isError() || event.isFatal()) {
				settings.clearChannel(slot);
				// force the disconnection of the device
				core.disconnect(true);
			}
			showStatusError(event);
		}
	}
}
