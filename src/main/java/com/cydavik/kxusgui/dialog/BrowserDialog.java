/*
 * Shows an HTML string in an embedded browser that fills the dialog with a minimum size of 800 by
 * 600 pixels. The engine is the platform default when MonitorEntry reports the system browser,
 * otherwise WebKit. Null contents leave the page blank.
 */
package com.cydavik.kxusgui.dialog;

import java.net.URL;

import nn.pp.common.MonitorEntry;

import com.cydavik.kxusgui.toolbar.util.KvmUtils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

public final class BrowserDialog extends BasePage {
    private final URL    url    = null;
    private final String   html;

    public BrowserDialog(Shell shell, String title, String icon, String contents) {
        super(shell, title, icon, STYLE_BROWSER);
        this.html = contents;
    }

    @Override
    protected final void createContent() {
        final Composite content = new Composite(this.shell, SWT.NONE);
        content.setLayout(KvmUtils.createGridLayoutWithMargins(1, 0, 0, 0));
        int style = MonitorEntry.isSystemBrowser() ? SWT.NONE : SWT.WEBKIT;
        Browser browser = new Browser(content, style);
        GridData layoutData = KvmUtils.createFillGridData();
        layoutData.minimumHeight = 600;
        layoutData.minimumWidth = 800;
        browser.setLayoutData(layoutData);
        if (html != null) {
            browser.setText(html);
        }
    }
}
