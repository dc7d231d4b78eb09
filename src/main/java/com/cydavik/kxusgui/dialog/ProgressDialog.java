/*
 * Builds a wait dialog: the message label above an indeterminate progress bar, with a wait cursor
 * on the shell. TaskDialog.runTask opens it and starts its task on the Show event; finish or any
 * message shown closes it through close(false).
 */
package com.cydavik.kxusgui.dialog;

import com.cydavik.kxusgui.toolbar.util.KvmUtils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;

/**
 * A dialog that displays a message to wait for.
 */
public final class ProgressDialog extends BasePage {
    private final String    message;

    public ProgressDialog(Shell shell, String title, String message) {
        super(shell, title, null, STYLE_PROGRESS, true, false);
        this.message = message;
    }

    @Override
    protected final void createContent() {
        final Composite content = new Composite(this.shell, SWT.NONE);
        content.setLayout(KvmUtils.createGridLayoutWithMargins(1, 15, 15, 0));
        final Label label = new Label(content, SWT.NONE);
        label.setText(message);
        label.setLayoutData(KvmUtils.createFillGridData());
        final ProgressBar progressBar = new ProgressBar(content, SWT.HORIZONTAL | SWT.INDETERMINATE | SWT.SMOOTH);
        progressBar.setLayoutData(KvmUtils.createFillGridData());
        final Cursor cursor = new Cursor(display, SWT.CURSOR_WAIT);
        shell.setCursor(cursor);
        // The cursor is an OS resource, so it is disposed together with the shell that uses it.
        shell.addDisposeListener( event -> cursor.dispose() );
    }
}
