/*
 * Base for dialogs that run one long operation on a worker thread behind a ProgressDialog. runTask
 * opens the progress dialog, starts the task once it is shown, and keeps dispatching UI events
 * until the worker ends. Message helpers may be called from the worker: they repost themselves to
 * the UI thread, close the progress dialog, then show the message on the first shell still alive.
 * finish marks completion through the failed flag, which subclasses read after runTask.
 */
package com.cydavik.kxusgui.dialog;

import com.cydavik.kxusgui.toolbar.KvmTargetWindow;
import com.cydavik.kxusgui.toolbar.util.KvmUtils;
import com.cydavik.kxusgui.vmconfig.VmConfig;

import java.util.logging.Logger;

import nn.pp.common.Event2;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;

abstract class TaskDialog extends BasePage {
    protected final KvmTargetWindow app;
    protected final Logger           log;
    protected final VmConfig         settings;
    /**
     * Set by finish and finishWithError and never cleared here; subclasses read it after runTask
     * to see whether the operation completed.
     */
    protected boolean                failed = false;
    private ProgressDialog           progress;

    public TaskDialog(KvmTargetWindow app, Shell shell, String title, String icon) {
        super(shell, title, icon, STYLE_DEFAULT);
        this.app = app;
        this.log = app.getLogger();
        this.settings = app.getMediaState();
    }

    protected abstract String getProgressMessage();

    /**
     * Falls back from this dialog's shell to its parent to the application shell, so a message
     * raised after the dialog closed still gets a live parent.
     */
    protected final Shell getDialogShell() {
        Shell dlg = shell;
        if ((dlg != null) && !dlg.isDisposed()) {
            return dlg;
        }
        dlg = getParent();
        if ((dlg != null) && !dlg.isDisposed()) {
            return dlg;
        }
        return this.app.getShell();
    }

    protected final void runTask(final Runnable task) {
        // Any earlier progress dialog is closed first, so at most one is held at a time.
        closeProgress();
        String msg = this.getProgressMessage();
        this.progress = new ProgressDialog(getDialogShell(), getText(), msg);
        final Thread thread = new Thread(() -> {
            try {
                task.run();
            } finally {
                // Lets display.sleep below return, so the loop sees the thread has ended even with
                // no other events pending.
                display.wake();
            }
        });
        // With a null task the thread is never started, so isAlive is false and the wait loop is
        // skipped.
        if (task != null) {
            // the task starts in its own thread once the progress dialog is shown
            this.progress.addListener(SWT.Show, event -> thread.start());
        }
        this.progress.open();
        // A progress dialog closed by the user or by a message may leave the task running; the
        // caller's cleanup after runTask waits until it has ended.
        while (thread.isAlive() && !display.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
    }

    private void closeProgress() {
        if (this.progress != null) {
            this.progress.close(false);
            this.progress = null;
        }
    }

    private void showMessage(final String msg, final MessageDialog.MessageType type) {
        // Calls from other threads are queued to the UI thread with the same arguments and handled
        // there.
        if (this.display.getThread() != Thread.currentThread()) {
            this.display.asyncExec(() -> showMessage(msg, type));
            return;
        }
        closeProgress();
        String title = getText();
        MessageDialog.showTyped(getDialogShell(), title, msg, type);
    }

    protected final void finish() {
        this.finishWithError(null);
    }

    protected final void finishWithError(String errorMessage) {
        failed = true;
        if (errorMessage != null) {
            // A message is shown with the question type; without one only the progress dialog
            // closes.
            showMessage(errorMessage, MessageDialog.MessageType.question);
        } else {
            closeProgress();
        }
    }

    protected final void showStatusError(Event2 evt) {
        String msg = KvmUtils.getNotificationMessage(this.app, evt);
        MessageDialog.MessageType type = KvmUtils.mapSeverityToLevel(evt);
        showMessage(msg, type);
    }

    protected final void showWarning(String msg) {
        showMessage(msg, MessageDialog.MessageType.warning);
    }

    /**
     * The throwable's error text follows the message after a blank line.
     */
    protected final void showErrorDetail(String msg, Throwable throwable) {
        if (throwable != null) {
            String errmsg = KvmUtils.getErrorMessage(throwable);
            showWarning(msg + "\n\n" + errmsg);
        } else {
            showWarning(msg);
        }
    }

    protected final void showInfo(String msg) {
        showMessage(msg, MessageDialog.MessageType.info);
    }
}
