package com.cydavik.kxusgui.toolbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cydavik.kxusgui.Ui;
import com.cydavik.kxusgui.dbus.InstanceRegistry;
import com.cydavik.kxusgui.model.TargetPortSettings;
import com.cydavik.kxusgui.toolbar.action.TargetEntry;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicReference;

import nn.pp.rccore.RcCore;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.junit.After;
import org.junit.Test;

public class ToolbarJobsTest {

  /**
   * Set by connect so that the After method closes the window even when a test fails midway.
   */
  private KvmTargetWindow window;

  private KvmTargetWindow connect(String portId) {
    window = Ui.connect(Ui.settings(portId, "Server " + portId));
    return window;
  }

  @After
  public void closeWindow() {
    if (window != null) {
      Ui.close(window);
    }
  }

  private static String label(KvmTargetWindow window, int index) {
    return window.getSendKeyEntries().get(index).getLabel();
  }

  @Test
  public void keyboardEntriesSendTheirKeysAndBadMacrosSendNothing() {
    int from = Ui.stationLog().length();
    connect("11");
    Ui.awaitStation(from, "KEYBOARD LOCALE en_US");
    Ui.click(window, window.getCtrlAltDelEntry());
    // Keys are pressed in order and released in reverse; + marks a press, - a release.
    Ui.awaitStation(from, "KEYS Ctrl+ Alt+ Delete+ Delete- Alt- Ctrl-");
    assertEquals("Send LeftAlt+Tab", label(window, 1));
    Ui.click(window, window.getSendKeyEntries().get(1));
    Ui.awaitStation(from, "KEYS Alt+ Tab+ Tab- Alt-");
    // Clicks only an entry labelled Ctrl+Esc; if none matches, the wait below times out.
    for (TargetEntry entry : window.getSendKeyEntries()) {
      if (entry.getLabel().equals("Ctrl+Esc")) {
        Ui.click(window, entry);
      }
    }
    Ui.awaitStation(from, "KEYS Ctrl+ Escape+ Escape- Ctrl-");

    // Offset taken after the earlier KEYS lines so only output caused by the broken macro is
    // checked.
    int before = Ui.stationLog().length();
    Ui.click(window, new TargetEntry(window, "p&x&&r&x", "Broken"));
    // A fixed wait, since the absence of output cannot be awaited.
    Ui.pump(500);
    assertFalse(Ui.stationLog().substring(before).contains("KEYS"));
  }

  @Test
  public void changedMacrosShowTheNextTimeTheMenuOpens() throws Exception {
    connect("12");
    Path settings = Paths.get(System.getenv("STATION_SETTINGS"));
    String original = new String(Files.readAllBytes(settings), StandardCharsets.UTF_8);
    int from = Ui.stationLog().length();
    // The settings file is restored in finally so later tests read the original macros even if
    // this one fails.
    try {
      // Appends one macro entry; the window must pick it up from the file without being reopened.
      Files.write(settings, (original + "\nmacro.p&29&&p&30&&r&30&&r&29=Select All\n").getBytes(StandardCharsets.UTF_8));
      Ui.awaitStation(from, "sent keyboard_macros_changed");
      Ui.waitFor("new macro", () -> window.getSendKeyEntries().stream().anyMatch(e -> e.getLabel().equals("Select All")));
    } finally {
      Files.write(settings, original.getBytes(StandardCharsets.UTF_8));
    }
  }

  @Test
  public void mouseSyncModesAndSingleCursor() {
    connect("13");
    int from = Ui.stationLog().length();
    Ui.click(window, window.getSyncMouseAction());
    Ui.awaitStation(from, "MOUSE SYNC");

    // A radio item registered with the action must follow the selected mode.
    Menu menu = new Menu(window.getShell(), SWT.POP_UP);
    MenuItem standard = new MenuItem(menu, SWT.RADIO);
    window.getStandardMouseModeItem().register(standard);
    assertTrue(window.getStandardMouseModeItem().isEnabled());
    Ui.click(window, window.getStandardMouseModeItem());
    Ui.awaitStation(from, "MOUSE MODE STANDARD");
    Ui.waitFor("mode selected", () -> window.getMouseMode() == RcCore.MouseMode.STANDARD && standard.getSelection());
    menu.dispose();

    Ui.whenShell("Single Cursor Mode", shell -> Ui.press(shell, "Yes"));
    Ui.click(window, window.getSingleCursorAction());
    Ui.awaitStation(from, "MOUSE SINGLE ON");
    assertTrue(window.isSingleCursorActive());
    // Deactivating the shell must temporarily release the single-cursor grab.
    window.getShell().notifyListeners(SWT.Deactivate, new Event());
    Ui.waitFor("grab released", () -> window.getRcCore().getMessage() != null
        && window.getRcCore().getMessage().startsWith("Single Cursor Mode temporarily left."));

    // the toolbar's auto-hide hint comes once, before the exit key is pressed
    Ui.waitFor("toolbar hidden", () -> !Ui.find(window.getShell(), ToolBar.class).get(0).isVisible());
    // Re-enters the mode and clears the message, so the wait below sees only the message caused by
    // the exit key.
    window.setSingleCursor(true);
    window.getRcCore().showMessage(null, 0, true);
    pressCtrlAlt('o');
    Ui.waitFor("exit key released the grab", () -> window.getRcCore().getMessage() != null
        && window.getRcCore().getMessage().startsWith("Single Cursor Mode temporarily left."));
  }

  /**
   * Posts real key events, which go to the active shell, so this shell is activated first.
   */
  private void pressCtrlAlt(char key) {
    window.getShell().forceActive();
    Ui.waitFor("active", () -> Ui.display().getActiveShell() == window.getShell());
    // Modifiers go down first and come up last, as when a user presses the combination.
    post(SWT.KeyDown, SWT.CTRL, '\0');
    post(SWT.KeyDown, SWT.ALT, '\0');
    post(SWT.KeyDown, key, key);
    post(SWT.KeyUp, key, key);
    post(SWT.KeyUp, SWT.ALT, '\0');
    post(SWT.KeyUp, SWT.CTRL, '\0');
  }

  private static void post(int type, int keyCode, char character) {
    Event event = new Event();
    event.type = type;
    event.keyCode = keyCode;
    event.character = character;
    Ui.display().post(event);
    // Pumps after each post so events are handled in order before the next one.
    Ui.pump(50);
  }

  @Test
  public void videoSettingsFromConfigAreAppliedAndDialogSettingsSentKeptOrDiscarded() throws Exception {
    // Stored before connecting, since the window sends these settings to the device on connect.
    TargetPortSettings stored = new TargetPortSettings();
    stored.setVideoOptimization(RcCore.VideoOptimization.VIDEO);
    stored.setCompression(RcCore.Compression.JPEG_LOW);
    InstanceRegistry.getConfigService().savePortSettings("14", stored);
    int from = Ui.stationLog().length();
    connect("14");
    Ui.awaitStation(from, "VIDEO OPTIMIZATION VIDEO");
    Ui.awaitStation(from, "VIDEO COMPRESSION JPEG_LOW");
    Ui.whenShell("Video Settings", shell -> {
      Spinner clock = Ui.find(shell, Spinner.class).get(0);
      clock.setSelection(clock.getSelection() + 1);
      // Spinner.setSelection fires no Selection event, so it is sent by hand.
      clock.notifyListeners(SWT.Selection, new Event());
      // The delay lets the dialog handle the change before OK sends and saves it.
      shell.getDisplay().timerExec(600, () -> Ui.press(shell, "OK"));
    });
    Ui.click(window, window.getVideoSettingsAction());
    Ui.awaitStation(from, "VIDEO SETTINGS best=");
    Ui.awaitStation(from, "VIDEO SAVE");

    // Cancel must discard the changes instead of saving them.
    Ui.whenShell("Video Settings", shell -> Ui.press(shell, "Cancel"));
    Ui.click(window, window.getVideoSettingsAction());
    Ui.awaitStation(from, "VIDEO DISCARD");

    Ui.click(window, window.getAutoSenseAction());
    Ui.awaitStation(from, "VIDEO AUTOSENSE");
  }

  @Test
  public void powerOperationsAndAFailedOneTurnsThePowerMenuOff() {
    connect("15");
    int from = Ui.stationLog().length();
    Ui.click(window, window.getPowerOnAction());
    Ui.awaitStation(from, "POWER ON");
    Ui.click(window, window.getPowerOffAction());
    Ui.awaitStation(from, "POWER OFF");
    Ui.click(window, window.getPowerCycleAction());
    Ui.awaitStation(from, "POWER CYCLE");
    assertTrue(window.getPowerMenuAction().isEnabled());

    // Power requests from here on fail; a failure must disable the power menu.
    Ui.device("FAIL POWER");
    AtomicReference<String> shown = new AtomicReference<String>();
    Ui.whenShell("Error", shell -> {
      shown.set(Ui.labels(shell));
      Ui.press(shell, "OK");
    });
    Ui.click(window, window.getPowerCycleAction());
    Ui.waitFor("failure shown", () -> shown.get() != null);
    assertTrue(shown.get(), shown.get().contains("Power Control operation failed for Port Server 15."));
    assertFalse(window.getPowerMenuAction().isEnabled());
  }

  @Test
  public void viewJobsChangeTheWindow() {
    connect("16");
    Ui.click(window, window.getScaleVideoAction());
    assertTrue(window.isScaleVideo(0));
    Ui.click(window, window.getScaleVideoAction());
    assertFalse(window.isScaleVideo(0));

    Ui.click(window, window.getDecorationsAction());
    // Changing decorations may recreate the shell, so the wait also checks it is not disposed.
    Ui.waitFor("decorated shell", () -> !window.getShell().isDisposed() && (window.getShell().getStyle() & SWT.TITLE) != 0);
    // The check item must show the current decoration state once registered.
    MenuItem decorations = new MenuItem(new Menu(window.getShell(), SWT.POP_UP), SWT.CHECK);
    window.getDecorationsAction().register(decorations);
    assertEquals(window.isShowWindowDecorations(), decorations.getSelection());
    // Shrinks the shell first so fitting must enlarge the client area to at least 1024 pixels
    // wide.
    window.getShell().setSize(300, 200);
    Ui.click(window, window.getFitWindowAction());
    Ui.waitFor("fitted", () -> window.getShell().getClientArea().width >= 1024);

    Ui.click(window, window.getFullScreenAction());
    Ui.waitFor("full screen", () -> !window.getShell().isDisposed() && window.getShell().getFullScreen());
    assertTrue(window.isFullScreen());
    assertEquals("Restore Window", fullScreenItem().getToolTipText());
    Ui.click(window, window.getFullScreenAction());
    // The item may be missing while the window changes mode, so the wait also requires it to be
    // found.
    Ui.waitFor("windowed", () -> !window.getShell().isDisposed() && !window.isFullScreen() && fullScreenItem() != null);
    assertEquals("Full-Screen Mode", fullScreenItem().getToolTipText());

    Ui.click(window, window.getFullScreenAction());
    Ui.waitFor("full screen again", () -> !window.getShell().isDisposed() && window.getShell().getFullScreen());
    pressCtrlAlt('m');
    Ui.waitFor("exit key restored the window", () -> !window.getShell().isDisposed() && !window.getShell().getFullScreen());
  }

  /**
   * Finds the full-screen item by either of its tool tips; null if no toolbar holds it.
   */
  private ToolItem fullScreenItem() {
    for (ToolBar bar : Ui.find(window.getShell(), ToolBar.class)) {
      for (ToolItem item : bar.getItems()) {
        if ("Restore Window".equals(item.getToolTipText()) || "Full-Screen Mode".equals(item.getToolTipText())) {
          return item;
        }
      }
    }
    return null;
  }

  @Test
  public void titleBarMinimizesAndClosesTheWindow() {
    connect("17");
    int from = Ui.stationLog().length();
    Ui.click(window, window.getMinimizeAction());
    Ui.waitFor("minimized", () -> window.isMinimized());
    Ui.click(window, window.getCloseAction());
    Ui.waitFor("closed", () -> window.getShell().isDisposed());
    // Closing from the title bar must also tell the registry.
    Ui.awaitStation(from, "registry: onclose()");
  }

  @Test
  public void connectionPropertiesShowTheConnection() {
    connect("18");
    AtomicReference<String> shown = new AtomicReference<String>();
    Ui.whenShell("Connection Properties", shell -> {
      shown.set(Ui.labels(shell));
      Ui.press(shell, "OK");
    });
    Ui.click(window, window.getConnectionPropertiesAction());
    Ui.waitFor("properties", () -> shown.get() != null);
    // The lines must match exactly, newlines included.
    assertTrue(shown.get(), shown.get().contains("Host: 127.0.0.1\nPort: " + Ui.devicePort() + "\nSSL: yes\nTarget port: Server 18 (18)"));
  }

  @Test
  public void switchToTargetSwitchesThePortOfTheSession() {
    connect("19");
    int from = Ui.stationLog().length();
    Ui.whenShell("Login", shell -> {
      // Relies on the order of the dialog's text fields; those at index 4 and 5 take the new port.
      java.util.List<org.eclipse.swt.widgets.Text> fields = Ui.find(shell, org.eclipse.swt.widgets.Text.class);
      fields.get(4).setText("20");
      fields.get(5).setText("20");
      Ui.press(shell, "OK");
    });
    Ui.click(window, window.getSwitchTargetAction());
    Ui.awaitStation(from, "SWITCH 20");
    Ui.awaitStation(from, "registry: onportchanged(port_instance_id=20)");
    // The window's settings must carry the new port after the switch.
    assertEquals("20", window.getConnectionSettings().getTargetPortId());
  }

  @Test
  public void toolbarHidesWithAHintAndShowsWhenThePointerRestsAtTheTop() {
    connect("21");
    Ui.waitFor("toolbar hidden", () -> !toolbar().isVisible());
    // The toolbar hides on its own after connecting and shows a hint first.
    assertTrue(window.getRcCore().getMessage().startsWith("The Toolbar will now be hidden."));
    Canvas canvas = Ui.find(window.getShell(), Canvas.class).stream().filter(c -> c instanceof KvmCanvas).findFirst().get();
    Event move = new Event();
    move.x = 100;
    // A pointer at y = 1 counts as resting at the top edge.
    move.y = 1;
    canvas.notifyListeners(SWT.MouseMove, move);
    Ui.waitFor("toolbar shown", () -> toolbar().isVisible());
  }

  private ToolBar toolbar() {
    return Ui.find(window.getShell(), ToolBar.class).get(0);
  }

  @Test
  public void sessionLossShowsDisconnectedAndOkKeepsTheWindow() {
    int from = Ui.stationLog().length();
    connect("22");
    // OK keeps the window open, unlike Close in the next test.
    Ui.whenShell("Disconnected", shell -> Ui.press(shell, "OK"));
    Ui.device("DROP " + Ui.deviceConnection(from, "22"));
    Ui.waitFor("disconnected", () -> "Disconnected".equals(window.getShell().getText())
        && "Disconnected".equals(window.getRcCore().getMessage()));
    assertFalse(window.getShell().isDisposed());
  }

  @Test
  public void sessionLossCloseClosesTheWindow() {
    int from = Ui.stationLog().length();
    connect("23");
    Ui.whenShell("Disconnected", shell -> Ui.press(shell, "Close"));
    Ui.device("DROP " + Ui.deviceConnection(from, "23"));
    Ui.waitFor("closed", () -> window.getShell().isDisposed());
  }
}
