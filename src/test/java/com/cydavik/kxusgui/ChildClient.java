package com.cydavik.kxusgui;

import static org.junit.Assert.assertTrue;

import com.cydavik.kxus.KvmClient;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.freedesktop.DBus;
import org.freedesktop.dbus.DBusConnection;

import app.valneren.NativeLibraryLoader;

/**
 * Test support: the client program started the way a user starts it, in a process of its own, and
 * its exported KvmClient objects on the bus.
 */
public final class ChildClient implements AutoCloseable {

  private final Process process;
  private final File output;
  private String busName;

  public ChildClient(Map<String, String> environment, String mainClass, String... args) throws IOException {
    output = File.createTempFile("client", ".log");
    // Same java and class path as the test, so the child runs the same classes.
    List<String> command = new ArrayList<String>(Arrays.asList(
        System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), mainClass));
    command.addAll(Arrays.asList(args));
    // Standard error joins standard output in the log, so output() shows both.
    ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output);
    // Added on top of the environment the test inherits.
    builder.environment().putAll(environment);
    process = builder.start();
  }

  public ChildClient(String... args) throws IOException {
    this(Map.of(), KxUserStationKvmClient.class.getName(), args);
  }

  private static DBusConnection bus() throws Exception {
    // The native library has to be loaded before the bus can be reached.
    NativeLibraryLoader.loadLibrary("libunix-java");
    return DBusConnection.getConnection(DBusConnection.SYSTEM);
  }

  /** The client's exported KvmClient at the given index, once it is on the bus. */
  public KvmClient remote(int index) throws Exception {
    if (busName == null) {
      DBus dbus = bus().getRemoteObject("org.freedesktop.DBus", "/org/freedesktop/DBus", DBus.class);
      // the test's own UI thread keeps answering while it waits
      Ui.waitFor("client on the bus", () -> {
        // A child that ended fails at once, with its log in the message.
        assertTrue("client ended: " + output(), process.isAlive());
        for (String name : dbus.ListNames()) {
          if (name.startsWith("com.cydavik.kxus.kvm_client.id")
              && dbus.GetConnectionUnixProcessID(name).longValue() == process.pid()) {
            // Kept for later calls, so remote(1) skips this search.
            busName = name;
          }
        }
        return busName != null;
      });
    }
    KvmClient client = bus().getRemoteObject(busName, "/com/cydavik/kxus/KvmClient/" + index, KvmClient.class);
    // the bus name is taken just before the object is exported
    Ui.waitFor("client object", () -> {
      try {
        // Throws until the object is exported.
        client.getConnectionState();
        return true;
      } catch (RuntimeException e) {
        return false;
      }
    });
    return client;
  }

  /** Waits for the process to end and returns its exit code. */
  public int exitCode() {
    Ui.waitFor("client end", () -> !process.isAlive());
    return process.exitValue();
  }

  public String output() {
    try {
      return new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8);
    } catch (IOException e) {
      return e.toString();
    }
  }

  @Override
  public void close() {
    // Also fine when the process ended already.
    process.destroyForcibly();
    output.delete();
  }
}
