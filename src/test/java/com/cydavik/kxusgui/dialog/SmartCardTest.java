package com.cydavik.kxusgui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cydavik.kxusgui.Ui;
import com.cydavik.kxusgui.settings.ClientSettings;
import com.cydavik.kxusgui.toolbar.KvmTargetWindow;
import com.cydavik.kxusgui.vmconfig.VmConfig;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.List;
import org.junit.Test;

public class SmartCardTest {

  private static final String READER = "Virtual PCD 00 00";

  private static ClientSettings settings() {
    ClientSettings settings = Ui.settings("91", "Server 91");
    settings.setEricKey("session-key");
    return settings;
  }

  @Test
  public void readerIsListedConnectedSavedAndConnectedAgainAtStart() {
    int from = Ui.stationLog().length();
    KvmTargetWindow window = Ui.connect(settings());
    AtomicReference<String[]> readers = new AtomicReference<String[]>();
    Ui.whenShell("Connect SmartCard Reader", shell -> {
      List list = Ui.find(shell, List.class).get(0);
      Ui.waitFor("readers", () -> list.isEnabled());
      readers.set(list.getItems());
      list.setSelection(list.indexOf(READER));
      list.notifyListeners(SWT.Selection, new Event());
      Button auto = Ui.find(shell, Button.class).stream()
          .filter(b -> b.getText().equals("Automatically connect selected Reader at Startup")).findFirst().get();
      auto.setSelection(true);
      Ui.press(shell, "OK");
    });
    Ui.click(window, window.getMacroAction());
    assertTrue(Arrays.toString(readers.get()), Arrays.asList(readers.get()).contains(READER));
    Ui.awaitStation(from, "SMARTCARD CONNECT 2 Virtual_PCD_00_00 session-key port=91");
    Ui.awaitStation(from, "config: set_port_settings(port_id=91, [");
    assertTrue(Ui.stationLog().substring(from).contains("\"" + READER + "\""));
    assertEquals("SmartCard Reader " + READER, window.getMediaState().findChannel(VmConfig.MediaType.SMART_CARD).getName());
    Ui.close(window);
    Ui.awaitStation(from, "SMARTCARD DISCONNECT 2");

    int next = Ui.stationLog().length();
    KvmTargetWindow again = Ui.connect(settings());
    Ui.awaitStation(next, "SMARTCARD CONNECT 2 Virtual_PCD_00_00 session-key");

    AtomicReference<String> shown = new AtomicReference<String>();
    Ui.whenShell("SmartCard", shell -> {
      shown.set(Ui.labels(shell));
      Ui.press(shell, "OK");
    });
    java.util.regex.Matcher reader = java.util.regex.Pattern.compile("device\\[(\\d+)\\]: SMARTCARD CONNECT").matcher(Ui.stationLog().substring(next));
    assertTrue(reader.find());
    Ui.device("DROP " + reader.group(1));
    Ui.waitFor("loss dialog", () -> shown.get() != null);
    assertTrue(shown.get(), shown.get().contains("SmartCard disconnected by device"));
    Ui.waitFor("slot freed", () -> again.getMediaState().findChannel(VmConfig.MediaType.SMART_CARD) == null);
    Ui.close(again);
  }
}
