package com.cydavik.kxusgui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.cydavik.kxusgui.Ui;
import com.cydavik.kxusgui.model.ConnectionSettings;
import com.cydavik.kxusgui.toolbar.KvmTargetWindow;
import com.cydavik.kxusgui.vmconfig.VmConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import nn.pp.rccore.VmConfigInfo;

import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

public class DialogLogicTest {

  @Test
  public void loginFillsTheSettingsAndReportsTheFirstWrongField() {
    Shell parent = new Shell(Ui.display());
    ConnectionSettings settings = new ConnectionSettings();
    List<String> reported = new ArrayList<String>();
    // Registered before open(), which blocks in the dialog's loop. The script runs from a timer
    // inside that loop.
    Ui.whenShell("Login", shell -> {
      List<Text> fields = Ui.find(shell, Text.class);
      // Each OK with a wrong field reports only the first one and keeps the dialog open. The
      // fields are fixed one by one, which gives the order Host, Port, Password.
      fields.get(0).setText("");
      fields.get(1).setText("0443");
      Ui.press(shell, "OK");
      fields.get(0).setText("10.0.0.5");
      Ui.press(shell, "OK");
      fields.get(1).setText("5901");
      // Field 2 is never touched, so the username keeps its prefilled "admin".
      fields.get(3).setText("");
      Ui.press(shell, "OK");
      fields.get(3).setText("pw");
      Ui.press(shell, "OK");
    });
    // The report callback gets the dialog's shell and the name of the wrong field.
    BasePage.Outcome outcome = new LoginDialog(parent, settings, (shell, item) -> reported.add(item)).open();
    assertEquals(BasePage.Outcome.OK, outcome);
    assertEquals("[Host, Port, Password]", reported.toString());
    assertEquals("10.0.0.5", settings.getHost());
    assertEquals(5901, settings.getPort());
    assertEquals("admin", settings.getUsername());
    assertEquals("pw", settings.getPassword());
    // The port id is the dialog's own default; the script never sets it.
    assertEquals("P_000d5d0d06d8_0", settings.getTargetPortId());
    parent.dispose();
  }

  @Test
  public void messagesAreWrappedAndConfirmationsAnswered() {
    Shell parent = new Shell(Ui.display());
    String text = "The quick brown fox jumps over the lazy dog and keeps running far beyond the hills of the valley.";
    AtomicReference<String> shown = new AtomicReference<String>();
    Ui.whenShell("Note", shell -> {
      shown.set(Ui.labels(shell));
      Ui.press(shell, "OK");
    });
    MessageDialog.showInfo(parent, "Note", text);
    // Newlines are turned back into spaces, so the check holds only if wrapping changes nothing
    // but spaces.
    assertTrue(shown.get(), shown.get().replace('\n', ' ').contains(text));

    Ui.whenShell("Question", shell -> Ui.press(shell, "No"));
    assertEquals(false, MessageDialog.confirmYesNo(parent, "Question", "Go on?"));

    // an error with a result handler returns at once; the result comes when it is closed
    List<BasePage.Outcome> results = new ArrayList<BasePage.Outcome>();
    Ui.whenShell("Disconnected", shell -> Ui.press(shell, "Close"));
    MessageDialog.showWithResult(parent, "Disconnected", "Connection lost.", results::add);
    // Still empty right after the call, which shows it did not block.
    assertTrue(results.isEmpty());
    Ui.waitFor("result", () -> !results.isEmpty());
    assertEquals(BasePage.Outcome.CLOSE, results.get(0));
    // a target switch closes it before its deferred activation runs
    MessageDialog.showWithResult(parent, "Disconnected", "Connection lost.", null);
    BasePage.closeAll(parent);
    Ui.pump(300);
    parent.dispose();
  }

  @Test
  public void vmConfigGivesEachKindAFreeSlotAndClearsIt() {
    // The window is not started; only its media state is used.
    KvmTargetWindow window = new KvmTargetWindow(Ui.display(), Ui.client(), Ui.settings("41", "Server 41"), java.util.logging.Logger.getLogger("test"));
    VmConfig slots = window.getMediaState();
    // update() replaces the whole slot layout. The asserts pin the indices this layout yields.
    slots.update(new VmConfigInfo(new int[] { 1, 4, 24, 24 }));
    assertEquals(0, slots.getPrimaryIndex());
    assertEquals(1, slots.getHubIndex());
    assertTrue(slots.canConnectCdrom());
    assertTrue(slots.canConnectMassStorage());

    int audio = slots.findFreeAudioSlot();
    slots.setAudioSlot(audio);
    slots.setChannel(audio, "Audio (Speaker)", VmConfig.MediaType.AUDIO, VmConfig.Stage.PLAYBACK);
    // There is just one audio slot: once it is taken, none is free.
    assertEquals(-1, slots.findFreeAudioSlot());
    int reader = slots.findFreeSmartCardSlot();
    // The reader must get a slot other than audio's; both 2 and 3 are acceptable.
    assertNotEquals(audio, reader);
    assertTrue(reader == 2 || reader == 3);

    slots.setChannel(1, "Mass Storage Device USB Drive", VmConfig.MediaType.MASS_STORAGE);
    assertTrue(slots.getDriveConnections());
    assertEquals(false, slots.canConnectMassStorage());
    slots.clearChannel(1);
    assertTrue(slots.canConnectMassStorage());
    slots.disconnect(VmConfig.MediaType.AUDIO);
    // A disconnect by type frees the same slot for reuse.
    assertEquals(audio, slots.findFreeAudioSlot());

    // the reader's only candidate is the hub, which mass storage holds: no free slot
    slots.update(new VmConfigInfo(new int[] { 1, 12, 16 }));
    slots.setChannel(1, "Mass Storage Device USB Drive", VmConfig.MediaType.MASS_STORAGE);
    assertEquals(-1, slots.findFreeSmartCardSlot());
  }
}
