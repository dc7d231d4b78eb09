package com.cydavik.kxusgui.toolbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cydavik.kxusgui.Ui;
import com.cydavik.kxusgui.settings.ClientSettings;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

public class WindowStartTest {

  @Test
  public void windowConnectsToTheDeviceAndShowsThePortName() {
    int from = Ui.stationLog().length();
    KvmTargetWindow window = Ui.connect(Ui.settings("7", "Server 7"));
    assertEquals("Server 7", window.getShell().getText());
    Ui.awaitStation(from, "LOGIN 7 password");
    Ui.awaitStation(from, "registry: onstart(sender_id=, port_instance_id=7)");
    assertTrue(window.getConnectionState().isConnected());
    Ui.close(window);
    Ui.awaitStation(from, "registry: onclose()");
  }

  @Test
  public void refusedConnectionShowsTheConnectionError() {
    ClientSettings settings = Ui.settings("8", "Server 8");
    // Port 1 must refuse the connection.
    settings.setPort(1);
    KvmTargetWindow window = refused(settings);
    Ui.waitFor("disconnected title", () -> "Disconnected".equals(window.getShell().getText()));
    assertTrue(window.getConnectionState().hasError());
    Ui.close(window);
    // the device refuses a login without a port id
    Ui.close(refused(Ui.settings("", "Server 9")));
  }

  /**
   * Opens without waiting for a session and returns once the Connection Error dialog showed the
   * expected text and was confirmed.
   */
  private static KvmTargetWindow refused(ClientSettings settings) {
    AtomicReference<String> error = new AtomicReference<String>();
    // Registered before opening so a dialog shown at once is not missed.
    Ui.whenShell("Connection Error", shell -> {
      error.set(Ui.labels(shell));
      Ui.press(shell, "OK");
    });
    KvmTargetWindow window = Ui.open(settings);
    Ui.waitFor("error dialog", () -> error.get() != null);
    assertTrue(error.get(), error.get().contains("Could not connect to target server.\n\nThe connection request to this device is refused."));
    return window;
  }
}
