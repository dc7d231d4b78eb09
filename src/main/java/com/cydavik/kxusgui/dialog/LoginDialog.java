/*
 * Collects connection parameters into a shared ConnectionSettings object. createContent lays out
 * label and field rows, prefilled from the settings or, where a setting is empty or non-positive,
 * from fixed defaults. Pressing Return in any text field, or clicking OK, runs confirmSelection.
 * That method first copies every field into the settings and only then validates the host, the
 * port and, when no key is set, the username and password. The first failing check reports its
 * field through errorReporter and keeps the dialog open; otherwise the base class confirms.
 */
package com.cydavik.kxusgui.dialog;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import com.cydavik.kxusgui.codec.StreamReader;
import com.cydavik.kxusgui.error.ErrorReporter;
import com.cydavik.kxusgui.model.ConnectionSettings;
import com.cydavik.kxusgui.toolbar.util.KvmUtils;
import nn.pp.common.Messages;

public final class LoginDialog extends BasePage {

	private final ConnectionSettings settings;
	private final ErrorReporter errorReporter;
	private Text hostText;
	private Text portText;
	private Text userText;
	private Text passwordText;
	private Text portIdText;
	private Text portDatabaseIdText;
	private Button sslButton;

	public LoginDialog(Shell parent, ConnectionSettings settings, ErrorReporter errorReporter) {
		super(parent, Messages.get("Login"), okButtons);
		this.settings = settings;
		this.errorReporter = errorReporter;
	}

	/**
	 * Creates the left-hand cell of a row, adding the trailing colon and aligning the label to the
	 * right edge of its column.
	 */
	private static Label createLabel(Composite parent, String text) {
		Label label = new Label(parent, SWT.NONE);
		label.setText(text + ":");

		// Make right-aligned
		GridData gd = new GridData();
		gd.horizontalAlignment = SWT.END;
		label.setLayoutData(gd);

		return label;
	}

	/**
	 * Builds the right-hand cell; extra carries additional style bits, such as SWT.PASSWORD to
	 * mask input, which are OR'd into the bordered single-line style.
	 */
	private Text createTextField(Composite parent, String value, int extra) {
		Text field = new Text(parent, SWT.BORDER | extra | SWT.SINGLE);
		field.setText(value);

		// Set width
		GridData gd = new GridData();
		gd.horizontalAlignment = GridData.FILL;
		// Fixes the preferred width at 150 pixels, while FILL lets the field stretch with the
		// column.
		gd.widthHint = 150;
		field.setLayoutData(gd);

		// Catch RETURN
		field.addKeyListener(KvmUtils.createKeyPressedListener(evt -> {
			// Return submits the dialog exactly as the OK button does.
			if (evt.keyCode == SWT.CR) {
				confirmSelection();
			}
		}));
		return field;
	}

	@Override
	protected final void createContent() {
		Composite container = new Composite(shell, SWT.BORDER);
		// With two columns, each createLabel call pairs with the control created right after it,
		// so controls must be created in label, then value, order.
		container.setLayout(new GridLayout(2, false));

		// Host
		createLabel(container, Messages.get("Host"));
		// Each text field below falls back to a fixed default when the stored value is empty.
		String host = StreamReader.isEmpty(settings.getHost()) ? "192.168.2.104" : settings.getHost();
		hostText = createTextField(container, host, 0);

		// Port
		createLabel(container, Messages.get("Port"));
		// A non-positive stored port counts as unset and shows 443 instead.
		String port = settings.getPort() <= 0 ? "443" : settings.getPort() + "";
		portText = createTextField(container, port, 0);

		// SSL
		createLabel(container, Messages.get("Encryption"));
		String name = Messages.get("SSL");
		boolean selected = settings.isSsl();
		// The SSL checkbox fills the value cell of the Encryption row in place of a text field.
		Button button = new Button(container, SWT.CHECK);
		button.setText(name);
		button.setSelection(selected);
		GridData gd = new GridData();
		gd.horizontalAlignment = GridData.FILL;
		button.setLayoutData(gd);
		sslButton = button;

		// Username
		createLabel(container, Messages.get("Username"));
		String user = StreamReader.isEmpty(settings.getUsername()) ? "admin" : settings.getUsername();
		userText = createTextField(container, user, 0);

		// Password
		createLabel(container, Messages.get("Password"));
		String password = StreamReader.isEmpty(settings.getPassword()) ? "changeme" : settings.getPassword();
		passwordText = createTextField(container, password, SWT.PASSWORD);

		// Port ID
		createLabel(container, Messages.get("Port ID"));
		String portId = StreamReader.isEmpty(settings.getTargetPortId()) ? "P_000d5d0d06d8_0" : settings.getTargetPortId();
		portIdText = createTextField(container, portId, 0);

		// Port Database ID
		createLabel(container, Messages.get("Port Database ID"));
		String portDatabaseId = StreamReader.isEmpty(settings.getTargetPortDatabaseId()) ? "1" : settings.getTargetPortDatabaseId();
		portDatabaseIdText = createTextField(container, portDatabaseId, 0);
	}

	@Override
	protected final void confirmSelection() {
		// All values are stored before any check runs, so a rejected submission still leaves the
		// entered values in settings.
		settings.setHost(hostText.getText());

		try {
			settings.setPort(Integer.parseInt(portText.getText()));

			// Rejects text that parses but doesn't round-trip; for example, "0443" parses to 443,
			// "443" differs from "0443", so the port becomes -1 and then fails the range check
			// below.
			if (!(settings.getPort() + "").equals(portText.getText())) {
				settings.setPort(-1);
			}
		} catch (NumberFormatException ignored) {
			// Non-numeric text, and numbers outside the int range, also become -1.
			settings.setPort(-1);
		}

		settings.setUsername(userText.getText());
		settings.setPassword(passwordText.getText() + "");
		settings.setTargetPortId(portIdText.getText());
		settings.setTargetPortDatabaseId(portDatabaseIdText.getText());
		settings.setSsl(sslButton.getSelection());

		if (StreamReader.isEmpty(settings.getHost())) {
			errorReporter.showParameterError(shell, Messages.get("Host"));
			return;
		}

		// Only ports from 1 to 65534 are accepted; the -1 set above for bad input also ends up
		// here.
		if (settings.getPort() <= 0 || settings.getPort() >= 65535) {
			errorReporter.showParameterError(shell, Messages.get("Port"));
			return;
		}

		// Username and password are only required when no key is given
		if (StreamReader.isEmpty(settings.getEricKey())) {
			if (StreamReader.isEmpty(settings.getUsername())) {
				errorReporter.showParameterError(shell, Messages.get("Username"));
				return;
			}

			if (StreamReader.isEmpty(settings.getPassword())) {
				errorReporter.showParameterError(shell, Messages.get("Password"));
				return;
			}
		}

		// Reached only when every check has passed.
		super.confirmSelection();
	}

}
