package com.cydavik.kxusgui.toolbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cydavik.kxusgui.Ui;
import com.cydavik.kxusgui.logging.LogConfigurator;
import com.cydavik.kxusgui.settings.ClientSettings;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import org.junit.Test;

public class MonitorsAndRegistryTest {

  /**
   * Settings for one of two monitors of the same target; index selects the monitor and is also
   * used as its x position.
   */
  private static ClientSettings monitor(String portId, int index) {
    ClientSettings settings = Ui.settings(portId, "Server " + portId);
    settings.setNumberOfMonitorsForTarget(2);
    settings.setMonitorSelection(index);
    settings.setMonitorX(index);
    return settings;
  }

  @Test
  public void closingALostSecondMonitorLeavesASingleWindow() {
    // Offset taken before connecting, so the connections opened below lie after it in the station
    // log.
    int from = Ui.stationLog().length();
    KvmTargetWindow main = Ui.connect(monitor("81", 0));
    KvmTargetWindow second = Ui.connect(monitor("82", 1));
    assertTrue(main.isMonitorGroup());
    // Registered before the drop so the dialog is answered as it opens; Close must end only the
    // lost monitor's window.
    Ui.whenShell("Disconnected", shell -> Ui.press(shell, "Close"));
    Ui.device("DROP " + Ui.deviceConnection(from, "82"));
    Ui.waitFor("second closed", () -> second.getShell().isDisposed());
    assertFalse(Ui.client().windowsExcept(null).contains(second));
    assertEquals(1, main.getMonitorCount());
    assertFalse(main.isMonitorGroup());
    Ui.close(main);
  }

  @Test
  public void aRemoteCloseReachesEveryWindowAndTheRegistry() {
    int from = Ui.stationLog().length();
    KvmTargetWindow main = Ui.connect(monitor("85", 0));
    KvmTargetWindow second = Ui.connect(monitor("86", 1));
    AtomicInteger dialogs = new AtomicInteger();
    // The handler registers a second handler once, so the Error dialogs of both windows are
    // counted and confirmed.
    Ui.whenShell("Error", shell -> {
      Ui.whenShell("Error", other -> { dialogs.incrementAndGet(); Ui.press(other, "OK"); });
      dialogs.incrementAndGet();
      Ui.press(shell, "OK");
    });
    // The notification goes to the first monitor's connection only, yet both windows must show it.
    Ui.device("NOTIFY 302383106 5 " + Ui.deviceConnection(from, "85"));
    Ui.waitFor("two dialogs", () -> dialogs.get() == 2);
    Ui.waitFor("both disconnected", () -> "Disconnected".equals(main.getShell().getText()) && "Disconnected".equals(second.getShell().getText()));
    // The registry gets one onerror per window, each naming its own target.
    Ui.awaitStation(from, "registry: onerror(error=Client has been disconnected from target Server 85.)");
    Ui.awaitStation(from, "registry: onerror(error=Client has been disconnected from target Server 86.)");
    Ui.close(second);
    Ui.close(main);
  }

  @Test
  public void aMediaChangeLeavesTheSimpleUsbPageOfASecondMonitorOpen() {
    int from = Ui.stationLog().length();
    KvmTargetWindow main = Ui.connect(monitor("83", 0));
    KvmTargetWindow second = Ui.connect(monitor("84", 1));
    AtomicInteger notes = new AtomicInteger();
    Ui.whenShell("USB Settings", shell -> {
      Ui.whenShell("Virtual Media", note -> { notes.incrementAndGet(); Ui.press(note, "OK"); });
      Ui.device("NOTIFY 302055433 2 " + Ui.deviceConnection(from, "84"));
      Ui.waitFor("media change", () -> notes.get() == 1);
      // Lets the dialog react to the media change before it is closed; the window must survive it.
      Ui.pump(300);
      Ui.press(shell, "Close");
    });
    Ui.click(second, second.getUsbDevicesAction());
    assertFalse(second.getShell().isDisposed());
    Ui.close(second);
    Ui.close(main);
  }

  @Test
  public void reregisterStartsAgainAndRefocuses() {
    KvmTargetWindow window = Ui.connect(Ui.settings("87", "Server 87"));
    // Offset taken after connecting, so the awaited onstart is the one caused by the
    // re-registration.
    int from = Ui.stationLog().length();
    Ui.device("REREGISTER");
    Ui.awaitStation(from, "registry: onstart(sender_id=, port_instance_id=87)");
    Ui.awaitStation(from, "registry: onfocus()");
    Ui.close(window);
  }

  @Test
  public void logRecordsGoToTheRegistryAtTheConfiguredLevel() {
    Logger logger = LogConfigurator.getLogger();
    int from = Ui.stationLog().length();
    logger.fine("a fine record");
    logger.info("an info record");
    Ui.awaitStation(from, ":com.cydavik.kxusgui.toolbar.MonitorsAndRegistryTest:logRecordsGoToTheRegistryAtTheConfiguredLevel - an info record)");
    // The fine record must not appear, so the configured level lies above FINE.
    assertFalse(Ui.stationLog().substring(from).contains("a fine record"));
  }
}
