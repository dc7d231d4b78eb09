package com.cydavik.kxusgui.dialog;

import java.util.EnumSet;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import com.cydavik.kxusgui.codec.StreamReader;
import com.cydavik.kxusgui.toolbar.util.ImageRegistry;
import com.cydavik.kxusgui.toolbar.util.KvmUtils;

/**
 * MessageDialog shows an informational message to the user and can optionally
 * call a listener when the user closes it.
 */
public final class MessageDialog extends BasePage {

	/**
	 * Different kinds of messages that can be shown in a MessageDialog.
	 * A message of type none is shown without an icon.
	 */
	public enum MessageType {
		none,
		error,
		warning,
		info,
		question
	}

	/**
	 * Implement MessageDialog.ResultHandler if you wish to be notified about
	 * the MessageDialog's result when it has been closed.
	 */
	public interface ResultHandler {
		/**
		 * Called when the MessageDialog has been closed.
		 * @param result Outcome to process.
		 */
		void handleResult(Outcome result);
	}

	/**
	 * Must not be null: createContent switches on it, and a null would throw there.
	 */
	private MessageType iconType;
	private String message;
	private Composite contentComposite;

	/**
	 * Creates a dialog.
	 *
	 * @param parent    Parent shell this dialog should belong to
	 * @param title     Title of the dialog
	 * @param message   Message to be displayed
	 * @param iconType  Type of the icon
	 * @param buttons   Buttons to be added
	 * @param closable  Controls whether the close button should be available
	 * @param modal     Set true for modal dialogs
	 */
	private MessageDialog(Shell parent, String title, String message, MessageType iconType, EnumSet<Outcome> buttons, boolean closable, boolean modal) {
		// The window icon is always icon_none.png; iconType only selects the image shown beside
		// the message.
		super(parent, title, "icon_none.png", buttons, closable, modal);

		this.iconType = iconType;
		this.message = message;
	}

	@Override
	protected final void createContent() {
		// Reuses an existing composite if createContent runs more than once.
		if (contentComposite == null) {
			contentComposite = new Composite(shell, SWT.NONE);
		}

		String iconName = null;

		if (iconType != MessageType.none) {
			// Two columns so the icon sits left of the message; none uses a single column.
			contentComposite.setLayout(KvmUtils.createGridLayoutWithMargins(2, 10, 20, 0));

			switch (iconType) {
				case error:    iconName = "gtk-dialog-error"; break;
				case warning:  iconName = "gtk-dialog-warning"; break;
				case info:     iconName = "gtk-dialog-info"; break;
				case question: iconName = "gtk-dialog-question"; break;
			}

			// Unreachable for the current enum since none is handled above, but any new
			// MessageType without a case lands here.
			if (iconName == null) {
				throw new IllegalStateException("No icon given");
			}

			Label iconLabel = new Label(contentComposite, SWT.NONE);
			// Even if the icon doesn't load, the dialog is still okay
			final Image icon = ImageRegistry.getInstance().get(display, iconName, 6);
			if (icon != null) {
				iconLabel.setImage(icon);
				iconLabel.addDisposeListener((evt) -> icon.dispose());
			}
			iconLabel.setLayoutData(KvmUtils.createGridData(1, 1));
		}
		else {
			contentComposite.setLayout(KvmUtils.createGridLayoutWithMargins(1, 10, 10, 0));
		}

		Label messageLabel = new Label(contentComposite, SWT.NONE);
		// Long messages are wrapped at 60 characters so the dialog stays narrow.
		messageLabel.setText(StreamReader.wrapLines(message, 60));
		messageLabel.setLayoutData(KvmUtils.createGridData(1, 1));

		// Bring the dialog to the front once it is shown
		shell.addListener(SWT.Show, evt -> display.asyncExec(() -> {
			if (!shell.isDisposed()) {
				shell.forceActive();
			}
		}));
	}

	/**
	 * Opens a MessageDialog with the given parameters and waits until the
	 * MessageDialog has been closed.
	 *
	 * @param parent  Parent shell this dialog should belong to
	 * @param title   Title of the dialog
	 * @param message Message to be displayed
	 * @param icon    Type of the icon
	 * @param buttons Buttons to be added
	 * @return Result of the dialog
	 */
	private static Outcome open(Shell parent, String title, String message, MessageType icon, EnumSet<Outcome> buttons) {
		// All blocking helpers are modal and closable; only showWithResult differs.
		final boolean modal = true;
		final boolean closable = true;
		return new MessageDialog(parent, title, message, icon, buttons, closable, modal).open();
	}

	/** Convenience function to show a MessageDialog with a given MessageType. */
	public static void showTyped(Shell parent, String title, String message, MessageType type) {
		open(parent, title, message, type, defaultButtons);
	}

	/** Convenience function to show a MessageDialog with MessageType.info. */
	public static void showInfo(Shell parent, String title, String message) {
		showTyped(parent, title, message, MessageType.info);
	}

	/** Convenience function to show a MessageDialog with MessageType.warning. */
	public static void showWarning(Shell parent, String title, String message) {
		showTyped(parent, title, message, MessageType.warning);
	}

	/** Convenience function to show a MessageDialog with MessageType.question. */
	public static void showQuestion(Shell parent, String title, String message) {
		showTyped(parent, title, message, MessageType.question);
	}

	/** Convenience function to show a MessageDialog with MessageType.error. */
	public static void showError(Shell parent, String title, String message) {
		showTyped(parent, title, message, MessageType.error);
	}

	/**
	 * Convenience function to show a MessageDialog that asks the user a
	 * yes/no question.
	 *
	 * @param parent  Parent shell this dialog should belong to
	 * @param title   Title of the dialog
	 * @param message Message the user has to respond to with yes/no
	 * @return true if yes, false if no was clicked
	 */
	public static boolean confirmYesNo(Shell parent, String title, String message) {
		// Any outcome other than YES, including closing the window, counts as no.
		return open(parent, title, message, MessageType.question, yesNoButtons) == Outcome.YES;
	}

	/**
	 * Convenience function to show an informational MessageDialog that the
	 * user has to confirm with ok.
	 *
	 * @param parent  Parent shell this dialog should belong to
	 * @param title   Title of the dialog
	 * @param message Message the user has to confirm
	 * @return true if ok was clicked
	 */
	public static boolean confirmOk(Shell parent, String title, String message) {
		return open(parent, title, message, MessageType.info, okButtons) == Outcome.OK;
	}

	/**
	 * Opens a non-modal error MessageDialog with the given parameters and calls
	 * the given handler when the MessageDialog has been disposed.
	 *
	 * @param parent  Parent shell this dialog should belong to
	 * @param title   Title of the dialog
	 * @param message Message to be displayed
	 * @param handler Handles the result of the dialog
	 */
	public static void showWithResult(Shell parent, String title, String message, ResultHandler handler) {
		MessageType icon = MessageType.error;
		EnumSet<Outcome> buttons = BasePage.closeButtons;
		// Not closable and not modal, so the call returns immediately and the result arrives only
		// through the handler.
		boolean closable = false;
		boolean modal = false;
		final MessageDialog dialog = new MessageDialog(parent, title, message, icon, buttons, closable, modal);

		if (handler != null) {
			// Fires on disposal, so the handler sees whatever result was set when the dialog went
			// away, however it was closed.
			dialog.addListener(SWT.Dispose, evt -> handler.handleResult(dialog.getResult()));
		}

		dialog.open();
	}
}
