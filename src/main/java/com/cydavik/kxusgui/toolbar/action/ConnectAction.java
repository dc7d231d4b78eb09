package com.cydavik.kxusgui.toolbar.action;

import com.cydavik.kxusgui.dialog.MessageDialog;
import com.cydavik.kxusgui.toolbar.KvmTargetWindow;

import java.text.MessageFormat;

import nn.pp.common.Messages;

/**
 * "Connection Properties ...": shows the host, port, SSL, target port and connect time of the
 * connection.
 */
public final class ConnectAction extends ButtonListener
{
	public ConnectAction(KvmTargetWindow window)
	{
		super(window);
	}

	@Override
	protected void run()
	{
		// {1,number,#} prints the port without grouping, 5000 rather than 5,000. The arguments
		// fill {0} to {7} in order; without a connect date the text reads "not connected".
		String text = MessageFormat.format(Messages.get("Host: {0}\nPort: {1,number,#}\nSSL: {2}\nTarget port: {3} ({4})\nConnected since: {5}\nSession: {6}\nUsers on the port: {7}"),
				window.getHost(), window.getPort(), window.isSsl() ? Messages.get("yes") : Messages.get("no"),
				window.getTargetPort().getName(), window.getTargetPort().getPortId(),
				window.getConnectDate() != null ? window.getConnectDate().toString() : Messages.get("not connected"),
				window.isTargetNamed() ? Messages.get("running") : Messages.get("not started"),
				window.hasUsers() ? Messages.get("yes") : Messages.get("no"));
		// Shown over the window's active shell.
		MessageDialog.showInfo(window.getActiveShell(), Messages.get("Connection Properties"), text);
	}
}
