package com.cydavik.kxusgui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;

public class ProgramTest {

  /** Runs xdotool until it succeeds; it fails when a window goes away while it searches. */
  private static void xdotool(String... args) {
    // The command is "xdotool" followed by the given arguments.
    String[] command = new String[args.length + 1];
    command[0] = "xdotool";
    System.arraycopy(args, 0, command, 1, args.length);
    // Each attempt is a fresh xdotool run, retried until it exits with 0. The inner wait pumps
    // this JVM's events instead of blocking. Each wait has its own 30 s deadline.
    Ui.waitFor("xdotool " + String.join(" ", args), () -> {
      try {
        Process process = new ProcessBuilder(command).inheritIO().start();
        Ui.waitFor("xdotool", () -> !process.isAlive());
        return process.exitValue() == 0;
      } catch (java.io.IOException e) {
        // A run that cannot even start ends the wait at once rather than being retried.
        throw new IllegalStateException(e);
      }
    });
  }

  /**
   * A missing or unreadable file reads as empty, so a waitFor on its content keeps polling until
   * the file is written.
   */
  private static String read(File file) {
    try {
      return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    } catch (java.io.IOException e) {
      return "";
    }
  }

  @Test
  public void aMissingPortOpensTheLoginDialogAndItsDefaultsGoOn() throws Exception {
    // Only station output after this offset counts, so lines left by earlier tests cannot satisfy
    // the waits below.
    int from = Ui.stationLog().length();
    try (ChildClient client = new ChildClient("-HOST", "127.0.0.1", "-PORT", "" + Ui.devicePort(), "-USERNAME", "admin",
        "-PASSWORD", "secret")) {
      // Return accepts the Login dialog as it is prefilled.
      xdotool("search", "--name", "^Login", "windowfocus", "--sync", "key", "Return");
      Ui.awaitStation(from, "LOGIN P_000d5d0d06d8_0 password");
    }
  }

  @Test
  public void withoutTheStationTheClientLogsToItsFileAndStillConnects() throws Exception {
    File home = Files.createTempDirectory("home").toFile();
    int from = Ui.stationLog().length();
    // a bus of its own, with no registry on it
    Process bus = new ProcessBuilder("dbus-daemon", "--config-file=stubs/dbus-private.conf", "--address=unix:dir=" + home,
        "--nofork", "--print-address=1").start();
    // With --print-address=1 the daemon writes its address as the first line of stdout.
    String address = new java.io.BufferedReader(new java.io.InputStreamReader(bus.getInputStream())).readLine();
    // user.home reaches the child through JAVA_TOOL_OPTIONS, so its log file lands in the temp
    // home read below.
    try (ChildClient client = new ChildClient(Map.of("DBUS_SYSTEM_BUS_ADDRESS", address,
        "JAVA_TOOL_OPTIONS", "-Duser.home=" + home), KxUserStationKvmClient.class.getName(),
        "-HOST", "127.0.0.1", "-PORT", "" + Ui.devicePort(), "-PORT_INSTANCE_ID", "95", "-USERNAME", "admin", "-PASSWORD", "secret")) {
      Ui.awaitStation(from, "LOGIN 95 password");
      File log = new File(home, "KXUserStationKvmClient.log");
      Ui.waitFor("file log", () -> read(log).contains("(normal) version 1.2.0.366 up and running."));
      assertTrue(read(log), read(log).contains("Could not add DBus log handler, falling back to file based one."));
      // No log record may have reached the station's registry.
      assertTrue(Ui.stationLog().substring(from).indexOf("kvm_client_log") < 0);
    } finally {
      // In finally, so the bus daemon does not outlive a failed test.
      bus.destroy();
    }
  }

  @Test
  public void aHangingUiThreadIsReportedBeforeTheProgramHalts() throws Exception {
    int from = Ui.stationLog().length();
    try (ChildClient hang = new ChildClient(Map.of(), WatchdogHang.class.getName())) {
      // The station lines are awaited only after the exit, so they must have been sent before the
      // program halted.
      assertEquals(1, hang.exitCode());
      Ui.awaitStation(from, "registry: onerror(error=Watchdog timeout)");
      Ui.awaitStation(from, "registry: onclose()");
    }
  }
}
