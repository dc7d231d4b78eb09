package com.cydavik.kxusgui.toolbar.action;

import com.cydavik.kxusgui.dialog.BasePage;
import com.cydavik.kxusgui.dialog.LoginDialog;
import com.cydavik.kxusgui.dialog.MessageDialog;
import com.cydavik.kxusgui.model.ConnectionSettings;
import com.cydavik.kxusgui.toolbar.KvmTargetWindow;

import java.text.MessageFormat;

import nn.pp.common.Messages;

/**
 * "Switch to target ...": asks for another host or port and switches the window to it.
 */
public final class VideoAction extends ButtonListener
{
	public VideoAction(KvmTargetWindow window)
	{
		super(window);
	}

	@Override
	protected void run()
	{
		// The dialog edits this object; only on OK is it passed to switchTarget.
		ConnectionSettings target = new ConnectionSettings(window.getConnectionSettings());
		// A missing or wrong parameter shows a warning that names the item.
		LoginDialog dialog = new LoginDialog(window.getShell(), target, (parent, item) -> MessageDialog.showWarning(parent, Messages.get("Parameter error"),
				MessageFormat.format(Messages.get("The required parameter \"{0}\" is missing or wrong."), item)));
		// Any outcome but OK leaves the window on its current target.
		if (dialog.open() == BasePage.Outcome.OK)
		{
			window.switchTarget(target);
		}
	}
}
