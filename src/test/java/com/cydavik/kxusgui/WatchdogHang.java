package com.cydavik.kxusgui;

import com.cydavik.kxusgui.logging.LogConfigurator;
import com.cydavik.kxusgui.toolbar.util.Watchdog;

import org.eclipse.swt.widgets.Display;

/**
 * A program whose UI thread stops answering once the watchdog runs.
 */
public final class WatchdogHang {

  public static void main(String[] args) {
    Display display = Display.getDefault();
    Watchdog.getInstance(LogConfigurator.getLogger(), display).start();
    // Blocks the UI thread for 60 s in its first dispatch, so the watchdog gets no answer from it
    // and the program is left for the watchdog to halt.
    display.asyncExec(() -> {
      try {
        Thread.sleep(60000);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    });
    while (!display.isDisposed()) {
      if (!display.readAndDispatch()) {
        display.sleep();
      }
    }
  }
}
