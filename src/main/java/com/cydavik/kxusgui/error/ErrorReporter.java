package com.cydavik.kxusgui.error;

import org.eclipse.swt.widgets.Shell;

/**
 * Tells the user that a required parameter is missing or wrong.
 */
public interface ErrorReporter {
	/**
	 * @param parent the shell to show the message over, or null
	 * @param item   the name of the parameter
	 */
	void showParameterError(Shell parent, String item);
}
