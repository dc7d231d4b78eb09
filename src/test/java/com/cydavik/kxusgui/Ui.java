package com.cydavik.kxusgui;

import static org.junit.Assert.assertTrue;

import com.cydavik.kxusgui.settings.ClientSettings;
import com.cydavik.kxusgui.toolbar.KvmTargetWindow;
import com.cydavik.kxusgui.toolbar.action.ButtonListener;
import com.cydavik.kxusgui.toolbar.util.SwtDispatcher;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;

/**
 * Test support: the one SWT display of the test JVM, installed as the client's display and
 * dispatcher, event pumping with a deadline, and the station stand-in's log (STATION_LOG).
 */
public final class Ui {

  private Ui() {
  }

  /**
   * Synchronized so the display is made and the dispatcher installed once. Display.getDefault()
   * makes the first caller's thread the UI thread.
   */
  public static synchronized Display display() {
    if (KxUserStationKvmClient.display == null) {
      KxUserStationKvmClient.display = Display.getDefault();
      SwtDispatcher.install(KxUserStationKvmClient.display);
    }
    return KxUserStationKvmClient.display;
  }

  /** Pumps events until the condition holds; fails after the timeout. */
  public static void waitFor(String what, BooleanSupplier condition) {
    Display display = display();
    // Each call gets its own 30 s, counted from now.
    long deadline = System.currentTimeMillis() + 30000;
    while (!condition.getAsBoolean()) {
      // The condition is checked before any pumping, so one that already holds returns without
      // dispatching anything.
      assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
      // The 50 ms no-op timer wakes display.sleep(), so the condition is rechecked at least that
      // often even when no events come.
      display.timerExec(50, () -> { });
      if (!display.readAndDispatch()) {
        display.sleep();
      }
    }
  }

  /** Pumps events for the given time. */
  public static void pump(long millis) {
    // Rests on waitFor, so millis must stay under its 30 s deadline.
    long end = System.currentTimeMillis() + millis;
    waitFor("time", () -> System.currentTimeMillis() >= end);
  }

  /** Runs the action once a dialog with the given title is open, from inside a running event loop. */
  public static void whenShell(String text, Consumer<Shell> action) {
    // A non-null parent limits the match to dialogs, not top-level windows.
    whenShell(shell -> shell.getParent() != null && text.equals(shell.getText()), action);
  }

  /** Runs the action once a dialog of the given shell is open. */
  public static void whenChild(Shell parent, Consumer<Shell> action) {
    whenShell(shell -> shell.getParent() == parent, action);
  }

  /**
   * Polls from a 100 ms timer, so it also runs while a modal dialog's own loop blocks the caller.
   * The action runs once, on the first matching shell in getShells() order. If nothing ever
   * matches, it keeps polling for as long as the display lives.
   */
  private static void whenShell(java.util.function.Predicate<Shell> wanted, Consumer<Shell> action) {
    Display display = display();
    display.timerExec(100, new Runnable() {
      @Override
      public void run() {
        for (Shell shell : display.getShells()) {
          if (!shell.isDisposed() && shell.isVisible() && wanted.test(shell)) {
            // as a user does, after the dialog has come up
            display.timerExec(300, () -> action.accept(shell));
            return;
          }
        }
        display.timerExec(100, this);
      }
    });
  }

  private static KxUserStationKvmClient client;

  /** The client a test's windows belong to, made as main makes it. */
  public static synchronized KxUserStationKvmClient client() {
    display();
    if (client == null) {
      client = new KxUserStationKvmClient(new String[0], "test");
    }
    return client;
  }

  /** Settings for the device stand-in's port, as the command line gives them. */
  public static ClientSettings settings(String portId, String portName) {
    ClientSettings settings = new ClientSettings();
    settings.setHost("127.0.0.1");
    settings.setPort(devicePort());
    settings.setTargetPortId(portId);
    settings.setPortName(portName);
    settings.setUsername("admin");
    settings.setPassword("secret");
    return settings;
  }

  /** Opens a window as main does, without ending the display when it closes. */
  public static KvmTargetWindow open(ClientSettings settings) {
    // The window is registered in the client's list as main does it. The dispose listener keeps
    // only live windows in that list.
    KvmTargetWindow window = new KvmTargetWindow(display(), client(), settings, client().logger);
    client().windows.add(window);
    window.addDisposeListener(event -> client().windows.remove(window));
    window.start();
    return window;
  }

  /** Opens a window and waits until its session runs. */
  public static KvmTargetWindow connect(ClientSettings settings) {
    KvmTargetWindow window = open(settings);
    waitFor("session", () -> window.isTargetNamed());
    return window;
  }

  public static void close(KvmTargetWindow window) {
    if (window.getShell() != null && !window.getShell().isDisposed()) {
      // A window whose shell is already gone is not closed again.
      window.close();
    }
    pump(200);
  }

  /** Clicks the action through a menu item bound to it, as the toolbar binds its items. */
  public static void click(KvmTargetWindow window, ButtonListener action) {
    // The menu exists only to give register() an item to bind. The action may dispose it itself,
    // so the dispose is guarded.
    Menu menu = new Menu(window.getShell(), SWT.POP_UP);
    MenuItem item = new MenuItem(menu, SWT.PUSH);
    action.register(item);
    item.notifyListeners(SWT.Selection, new Event());
    if (!menu.isDisposed()) {
      menu.dispose();
    }
  }

  /** Presses the button with the given text in the shell, as a click does. */
  public static void press(Shell shell, String text) {
    // The first button in depth-first order with exactly this text wins.
    for (org.eclipse.swt.widgets.Button button : find(shell, org.eclipse.swt.widgets.Button.class)) {
      if (text.equals(button.getText())) {
        button.notifyListeners(SWT.Selection, new Event());
        return;
      }
    }
    throw new AssertionError("no button " + text);
  }

  /** The texts of the labels in the shell, joined by newlines. */
  public static String labels(Shell shell) {
    StringBuilder text = new StringBuilder();
    for (org.eclipse.swt.widgets.Label label : find(shell, org.eclipse.swt.widgets.Label.class)) {
      // Every label, the last included, ends in a newline. A single label "x" gives "x\n".
      text.append(label.getText()).append('\n');
    }
    return text.toString();
  }

  /** The widgets of a type under a composite, depth first. */
  public static <T> java.util.List<T> find(org.eclipse.swt.widgets.Composite parent, Class<T> type) {
    java.util.List<T> found = new java.util.ArrayList<T>();
    for (org.eclipse.swt.widgets.Control child : parent.getChildren()) {
      if (type.isInstance(child)) {
        found.add(type.cast(child));
      }
      if (child instanceof org.eclipse.swt.widgets.Composite) {
        found.addAll(find((org.eclipse.swt.widgets.Composite) child, type));
      }
    }
    return found;
  }

  public static int devicePort() {
    // DEVICE_PORT defaults to 5900. A value that is not a number throws.
    return Integer.parseInt(System.getenv().getOrDefault("DEVICE_PORT", "5900"));
  }

  /** The station stand-in's output so far. */
  public static String stationLog() {
    try {
      // STATION_LOG must be set. The whole file is reread on each call, so offsets taken from
      // length() stay valid only while the log just grows.
      return new String(Files.readAllBytes(Paths.get(System.getenv("STATION_LOG"))), StandardCharsets.UTF_8);
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Sends one control line, such as "DROP 3" or "FAIL POWER", to the device stand-in. */
  public static void device(String line) {
    try (java.net.Socket socket = new java.net.Socket("127.0.0.1", devicePort())) {
      socket.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
      // Waits for one byte of reply, or end of stream, so the command has been taken before the
      // test goes on.
      socket.getInputStream().read();
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  /** The number the device stand-in gave the session that logged in to the port. */
  public static String deviceConnection(int from, String portId) {
    // The trailing space keeps port "9" from matching a login to port "91".
    return connectionSending(from, "LOGIN " + portId + " ");
  }

  /** The number the device stand-in gave the connection that sent a line starting with the text. */
  public static String connectionSending(int from, String line) {
    // The text is quoted, so it matches literally. The first match after from wins: "device[7]:
    // LOGIN 91 x" gives "7".
    java.util.regex.Matcher matcher = java.util.regex.Pattern.compile("device\\[(\\d+)\\]: " + java.util.regex.Pattern.quote(line))
        .matcher(stationLog().substring(from));
    assertTrue("no connection sent " + line, matcher.find());
    return matcher.group(1);
  }

  /** Waits until the station prints a line containing the text after the given log position. */
  public static void awaitStation(int from, String text) {
    waitFor("station line " + text, () -> stationLog().substring(from).contains(text));
  }
}
