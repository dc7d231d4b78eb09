package com.cydavik.kxusgui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cydavik.kxus.KvmClient;
import com.cydavik.kxus.Sextuple;
import com.cydavik.kxus.Triplet;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class DaemonTest {

  private static final List<String> NAMES = Arrays.asList("Left", "Right");

  /**
   * fail throws an AssertionError, not a RuntimeException, so an accepted call isn't caught here.
   */
  private static void refused(Runnable call, String message) {
    try {
      call.run();
      fail("accepted");
    } catch (RuntimeException e) {
      assertTrue(e.getMessage(), e.getMessage().contains(message));
    }
  }

  @Test
  public void daemonKeepsSettingsRefusesBadLayoutsSwitchesAndCloses() throws Exception {
    // The log length before the child starts, the point from which awaitStation looks.
    int from = Ui.stationLog().length();
    try (ChildClient daemon = new ChildClient("-LISTEN", "yes", "-KVM_CLIENT_ID", "daemon-1")) {
      KvmClient client = daemon.remote(0);
      Ui.awaitStation(from, "registry: onstart(sender_id=daemon-1, port_instance_id=)");
      assertEquals(new Triplet<Boolean, Boolean, Boolean>(false, false, false).toString(), client.getConnectionState().toString());
      Sextuple<String, Integer, Boolean, String, String, String> idle = client.getConnectionInfo();
      // Connection info before any switch: port 443, true, all strings empty.
      assertEquals("[, 443, true, , , ]", Arrays.toString(new Object[] { idle.a, idle.b, idle.c, idle.d, idle.e, idle.f }));
      client.setScaleVideo(0, true);
      client.setShowWindowDecorations(true);
      client.setLocation(100, 50, 0);
      client.setSize(800, 600, 0);
      client.setMaximized(true);
      assertTrue(client.isScaleVideo(0));
      assertTrue(client.isShowWindowDecorations());
      assertTrue(client.isMaximized());
      assertEquals("[true, 100, 50, 800, 600]", Arrays.toString(new Object[] { client.getBounds(0).a, client.getBounds(0).b,
          client.getBounds(0).c, client.getBounds(0).d, client.getBounds(0).e }));

      // One flag for two ports makes the port lists unequal.
      refused(() -> client.switchToMultiMonitorTarget("127.0.0.1", Ui.devicePort(), false, "key", "", "", "",
          NAMES, NAMES, NAMES, Arrays.asList(false), Arrays.asList(0, 1), Arrays.asList(0, 1), Arrays.asList(0, 0)),
          "Port information not consistent");
      // Both monitors on index 0 are refused.
      refused(() -> client.switchToMultiMonitorTarget("127.0.0.1", Ui.devicePort(), false, "key", "", "", "",
          NAMES, NAMES, NAMES, Arrays.asList(false, false), Arrays.asList(0, 0), Arrays.asList(0, 0), Arrays.asList(0, 0)),
          "Cannot switch to multi-monitor port");
      // The refusals changed nothing: still one monitor and no port name.
      assertEquals(1, client.getNumberOfMonitorsForTarget());
      assertEquals("", client.getPortName());

      client.switchToTarget("127.0.0.1", Ui.devicePort(), false, "key", "", "", "", "51", "51", "Daemon 51", false);
      // A key given means a token login.
      Ui.awaitStation(from, "LOGIN 51 token");
      Ui.awaitStation(from, "registry: onstart(sender_id=daemon-1, port_instance_id=51)");
      Ui.waitFor("connected", () -> client.getConnectionState().a);
      assertEquals("Daemon 51", client.getPortName());
      assertEquals(Ui.devicePort(), client.getTcpPort());
      // Settings made before the switch survive it.
      assertTrue(client.isShowWindowDecorations());
      assertTrue(client.isScaleVideo(0));
      assertTrue(client.isMaximized());
      client.setFullScreen(true);
      Ui.waitFor("full screen", () -> client.isFullScreen());
      client.setFullScreen(false);
      Ui.waitFor("windowed", () -> !client.isFullScreen());
      client.setLocation(120, 80, 0);
      Ui.waitFor("moved", () -> client.getLocation(0).b == 120);

      client.close();
      // Closing ends the child with exit code 0.
      assertEquals(0, daemon.exitCode());
      Ui.awaitStation(from, "registry: onclose()");
    }
  }

  @Test
  public void multiMonitorSwitchOpensAWindowPerMonitor() throws Exception {
    int from = Ui.stationLog().length();
    try (ChildClient daemon = new ChildClient("-LISTEN", "yes")) {
      KvmClient client = daemon.remote(0);
      client.switchToMultiMonitorTarget("127.0.0.1", Ui.devicePort(), false, "key", "", "", "",
          Arrays.asList("52", "53"), Arrays.asList("52", "53"), NAMES, Arrays.asList(false, false),
          Arrays.asList(0, 1), Arrays.asList(0, 1), Arrays.asList(0, 0));
      // Each port logs in on its own.
      Ui.awaitStation(from, "LOGIN 52 token");
      Ui.awaitStation(from, "LOGIN 53 token");
      assertEquals(2, client.getNumberOfMonitorsForTarget());
      assertEquals("Left", client.getPortName());
      // The second monitor is object 1 on the bus.
      assertEquals("Right", daemon.remote(1).getPortName());
      client.close();
      assertEquals(0, daemon.exitCode());
    }
  }

  @Test
  public void normalModeTakesTheCommandLineKeys() throws Exception {
    int from = Ui.stationLog().length();
    try (ChildClient normal = new ChildClient("-HOST", "127.0.0.1", "-PORT", "" + Ui.devicePort(), "-PORT_INSTANCE_ID", "61",
        "-PORT_NAME", "Server 61", "-USERNAME", "admin", "-PASSWORD", "secret", "-KVM_CLIENT_ID", "normal-1", "-SCALE", "yes",
        "-DECORATIONS", "yes", "-LOCATION", "30:40", "-SIZE", "700x500")) {
      KvmClient client = normal.remote(0);
      // A user name and password mean a password login.
      Ui.awaitStation(from, "LOGIN 61 password");
      Ui.awaitStation(from, "registry: onstart(sender_id=normal-1, port_instance_id=61)");
      assertEquals("Server 61", client.getPortName());
      assertTrue(client.isScaleVideo(0));
      assertTrue(client.isShowWindowDecorations());
      assertFalse(client.isFullScreen());
      // -LOCATION 30:40 and -SIZE 700x500 show up as the bounds.
      assertEquals("[true, 30, 40, 700, 500]", Arrays.toString(new Object[] { client.getBounds(0).a, client.getBounds(0).b,
          client.getBounds(0).c, client.getBounds(0).d, client.getBounds(0).e }));
      client.close();
      assertEquals(0, normal.exitCode());
    }
  }
}
