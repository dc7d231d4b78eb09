package com.cydavik.kxusgui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cydavik.kxusgui.Ui;
import com.cydavik.kxusgui.settings.ClientSettings;
import com.cydavik.kxusgui.toolbar.KvmTargetWindow;
import com.cydavik.kxusgui.vmconfig.VmConfig;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.List;
import org.junit.Test;

public class SmartCardTest {

  /**
   * In station lines the spaces appear as underscores: Virtual_PCD_00_00.
   */
  private static final String READER = "Virtual PCD 00 00";

  /** The answers of the test's virtual card: its ATR (T=0), and the one answer it gives every command. */
  private static final byte[] ATR = { 0x3B, 0x00 };
  private static final byte[] ANSWER = { 0x01, 0x02, (byte) 0x90, 0x00 };

  private static ClientSettings settings(String portId) {
    ClientSettings settings = Ui.settings(portId, "Server " + portId);
    // The key is awaited in the SMARTCARD CONNECT line, so it must reach the device.
    settings.setEricKey("session-key");
    return settings;
  }

  /** Connects the reader through the SmartCard Reader dialog; auto saves it for the port. */
  private static String[] connectReader(KvmTargetWindow window, boolean auto) {
    AtomicReference<String[]> readers = new AtomicReference<String[]>();
    // Registered before the click that opens the modal dialog.
    Ui.whenShell("Connect SmartCard Reader", shell -> {
      List list = Ui.find(shell, List.class).get(0);
      // The list stays disabled until the reader scan is done.
      Ui.waitFor("readers", () -> list.isEnabled());
      readers.set(list.getItems());
      list.setSelection(list.indexOf(READER));
      // setSelection() fires no event, so Selection is sent for the dialog to see the choice.
      list.notifyListeners(SWT.Selection, new Event());
      Ui.find(shell, Button.class).stream()
          .filter(b -> b.getText().equals("Automatically connect selected Reader at Startup")).findFirst().get().setSelection(auto);
      Ui.press(shell, "OK");
    });
    Ui.click(window, window.getSmartCardReaderAction());
    return readers.get();
  }

  /**
   * Puts a card into vpcd's virtual reader: it speaks vpcd's socket protocol (2-byte length, then
   * a 1-byte control code or an APDU) and answers every APDU with the same bytes.
   */
  private static Socket insertCard() throws IOException {
    // The virtual reader must already be listening, or the connect throws.
    Socket socket = new Socket("127.0.0.1", 35963);
    Thread card = new Thread(() -> {
      try {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        while (true) {
          // Each message is a big-endian 2-byte length, then that many bytes.
          byte[] message = new byte[in.readUnsignedShort()];
          in.readFully(message);
          // Longer than one byte means an APDU and gets ANSWER. The single byte 4 gets the ATR.
          // Any other control byte gets no reply.
          byte[] answer = message.length > 1 ? ANSWER : message[0] == 4 ? ATR : null;
          if (answer != null) {
            out.writeShort(answer.length);
            out.write(answer);
            out.flush();
          }
        }
      } catch (IOException e) {
        // the card is taken out
      }
    });
    // Daemon, so the endless loop never keeps the JVM alive. It ends when the test closes the
    // socket.
    card.setDaemon(true);
    card.start();
    return socket;
  }

  @Test
  public void readerIsListedConnectedSavedAndConnectedAgainAtStart() {
    int from = Ui.stationLog().length();
    KvmTargetWindow window = Ui.connect(settings("91"));
    String[] readers = connectReader(window, true);
    assertTrue(Arrays.toString(readers), Arrays.asList(readers).contains(READER));
    // The reader takes slot 2 and carries the session key and the port.
    Ui.awaitStation(from, "SMARTCARD CONNECT 2 Virtual_PCD_00_00 session-key port=91");
    Ui.awaitStation(from, "config: set_port_settings(port_id=91, [");
    // The reader's name is saved in the port settings as a quoted string.
    assertTrue(Ui.stationLog().substring(from).contains("\"" + READER + "\""));
    assertEquals("SmartCard Reader " + READER, window.getMediaState().findChannel(VmConfig.MediaType.SMART_CARD).getName());
    Ui.close(window);
    Ui.awaitStation(from, "SMARTCARD DISCONNECT 2");

    int next = Ui.stationLog().length();
    // No dialog this time: the saved auto-connect alone must connect the reader.
    KvmTargetWindow again = Ui.connect(settings("91"));
    Ui.awaitStation(next, "SMARTCARD CONNECT 2 Virtual_PCD_00_00 session-key");

    AtomicReference<String> shown = new AtomicReference<String>();
    // Registered before the DROP, so the loss dialog is answered whenever it comes.
    Ui.whenShell("SmartCard", shell -> {
      shown.set(Ui.labels(shell));
      Ui.press(shell, "OK");
    });
    // Looked up after next, so it is the second session's smart-card connection that is cut.
    Ui.device("DROP " + Ui.connectionSending(next, "SMARTCARD CONNECT"));
    Ui.waitFor("loss dialog", () -> shown.get() != null);
    assertTrue(shown.get(), shown.get().contains("SmartCard disconnected by device"));
    Ui.waitFor("slot freed", () -> again.getMediaState().findChannel(VmConfig.MediaType.SMART_CARD) == null);
    Ui.close(again);
  }

  @Test
  public void theTargetsCommandsReachTheCardAndATargetSwitchFreesTheReader() throws Exception {
    try (Socket card = insertCard()) {
      int from = Ui.stationLog().length();
      KvmTargetWindow window = Ui.connect(settings("93"));
      connectReader(window, false);
      // The ATR bytes { 0x3B, 0x00 } show up as 3B00.
      Ui.awaitStation(from, "SMARTCARD ATR 2 3B00");
      Ui.waitFor("reader connected", () -> window.getMediaState().findChannel(VmConfig.MediaType.SMART_CARD) != null);
      int sent = Ui.stationLog().length();
      // The APDU comes from the device side. The card's ANSWER comes back as 01029000.
      Ui.device("APDU " + Ui.connectionSending(from, "SMARTCARD CONNECT") + " 00A4040000");
      Ui.awaitStation(sent, "SMARTCARD APDU 2 01029000");

      int before = Ui.stationLog().length();
      window.switchTarget(settings("94"));
      Ui.awaitStation(before, "SMARTCARD DISCONNECT 2");
      // the registry's second flag carries the smart-card connection
      Ui.awaitStation(before, "set_media_connections(audio=false, video=false");
      assertNull(window.getMediaState().findChannel(VmConfig.MediaType.SMART_CARD));
      Ui.close(window);
    }
  }
}
