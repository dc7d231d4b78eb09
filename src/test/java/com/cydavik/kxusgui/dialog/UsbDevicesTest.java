package com.cydavik.kxusgui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cydavik.kxusgui.Ui;
import com.cydavik.kxusgui.toolbar.KvmTargetWindow;
import com.cydavik.kxusgui.vmconfig.VmConfig;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Test;

public class UsbDevicesTest {

  private KvmTargetWindow window;

  @After
  public void closeWindow() {
    // Null when a test failed before it connected.
    if (window != null) {
      Ui.close(window);
    }
  }

  private static Button button(Shell shell, String text) {
    return Ui.find(shell, Button.class).stream().filter(b -> text.equals(b.getText())).findFirst().get();
  }

  private static void check(Button button, boolean selected) {
    // setSelection() fires no event, so Selection is sent for the dialog's listeners to react.
    button.setSelection(selected);
    button.notifyListeners(SWT.Selection, new Event());
  }

  private static String run(String... command) throws Exception {
    // Errors are merged into the output so a failure shows everything. The output is read to the
    // end before waitFor, so a full pipe cannot stall the process.
    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
    String output = new String(process.getInputStream().readAllBytes()).trim();
    assertEquals(String.join(" ", command) + ": " + output, 0, process.waitFor());
    return output;
  }

  @Test
  public void audioConnectsSavesAutoConnectAndConnectsByItselfAtTheNextStart() {
    int from = Ui.stationLog().length();
    window = Ui.connect(Ui.settings("31", "Server 31"));
    Ui.whenShell("Connect Audio Device", shell -> {
      Button playback = button(shell, "Connect Playback Device (Speaker / Headphones)");
      Ui.waitFor("audio devices", () -> playback.isEnabled());
      check(playback, true);
      check(button(shell, "Automatically Connect at Startup"), true);
      Ui.press(shell, "OK");
    });
    Ui.click(window, window.getAudioDeviceAction());
    // The trailing space keeps port "31" from matching "310".
    Ui.awaitStation(from, "AUDIO CONNECT 2 31 ");
    Ui.awaitStation(from, "config: set_port_settings(port_id=31, [true,");
    Ui.awaitStation(from, "registry: set_media_connections(audio=false, video=false, usb=true, smartcard=false, serial_port=false)");
    assertEquals("Audio (Speaker)", window.getMediaState().findChannel(VmConfig.MediaType.AUDIO).getName());

    Ui.click(window, window.getAudioDisconnectAction());
    Ui.awaitStation(from, "AUDIO DISCONNECT 2");
    assertNull(window.getMediaState().findChannel(VmConfig.MediaType.AUDIO));
    Ui.close(window);

    int next = Ui.stationLog().length();
    window = Ui.connect(Ui.settings("31", "Server 31"));
    // No dialog this time: the saved auto-connect alone must connect audio.
    Ui.awaitStation(next, "AUDIO CONNECT 2 31 ");
  }

  @Test
  public void audioConnectGoesOnWhenItsProgressDialogIsClosed() {
    int from = Ui.stationLog().length();
    window = Ui.connect(Ui.settings("36", "Server 36"));
    // the device answers the connect late, and the user closes the progress dialog meanwhile
    Ui.device("SLOW AUDIO CONNECT");
    org.eclipse.swt.widgets.Listener closer = event -> {
      // Matches the shell whose only label is the progress text; labels() ends it in a newline.
      // asyncExec lets the Show finish before the close.
      if (event.widget instanceof Shell && "Audio connection in progress. Please wait.\n".equals(Ui.labels((Shell) event.widget))) {
        Ui.display().asyncExec(((Shell) event.widget)::close);
      }
    };
    Ui.display().addFilter(SWT.Show, closer);
    Ui.whenShell("Connect Audio Device", shell -> {
      Button playback = button(shell, "Connect Playback Device (Speaker / Headphones)");
      Ui.waitFor("audio devices", () -> playback.isEnabled());
      check(playback, true);
      Ui.press(shell, "OK");
      // Removed right after OK, so no later shell is closed by it.
      Ui.display().removeFilter(SWT.Show, closer);
      Ui.waitFor("audio channel", () -> window.getMediaState().findChannel(VmConfig.MediaType.AUDIO) != null);
      // The dialog may have closed by itself after the connect, so Cancel only if it is still
      // open.
      if (!shell.isDisposed()) {
        Ui.press(shell, "Cancel");
      }
    });
    Ui.click(window, window.getAudioDeviceAction());
    Ui.awaitStation(from, "AUDIO CONNECT 2 36 ");
    assertEquals("Audio (Speaker)", window.getMediaState().findChannel(VmConfig.MediaType.AUDIO).getName());
  }

  @Test
  public void massStorageTakesAMountedDriveReadOnlyAndGivesItBack() throws Exception {
    File image = File.createTempFile("drive", ".img");
    // These 1474560 bytes are the size awaited in the VM CONNECT line.
    Files.write(image.toPath(), new byte[1474560]);
    run("mkfs.ext2", "-q", "-F", image.getPath());
    // Prints the loop device it attached, such as /dev/loop0.
    String loop = run("losetup", "--find", "--show", image.getPath());
    File link = new File("/dev/disk/by-id/usb-Test_Disk-0:0");
    // The dialog below must list the drive behind this usb- link as USB Drive.
    link.getParentFile().mkdirs();
    run("ln", "-sf", loop, link.getPath());
    File mountPoint = Files.createTempDirectory("usb").toFile();
    // the station's helper that the client runs with sudo to unmount and mount the drive
    File helper = new File("/usr/local/sbin/mount_usb.sh");
    // Only a helper copied here is deleted afterwards; one already installed is left alone.
    boolean supplied = !helper.exists();
    if (supplied) {
      Files.copy(new File("stubs/mount_usb.sh").toPath(), helper.toPath());
    }
    try {
      int from = Ui.stationLog().length();
      window = Ui.connect(Ui.settings("32", "Server 32"));
      // a drive that another program holds locked gives one message, the lock advice
      Process holder = new ProcessBuilder("python3", "-c", "import fcntl, sys; f = open(sys.argv[1], 'rb+'); "
          + "fcntl.lockf(f, fcntl.LOCK_EX); print(flush=True); sys.stdin.read()", loop).start();
      // Waits for that line, so the lock is held before the dialog opens.
      holder.getInputStream().read();
      java.util.List<String> messages = new java.util.ArrayList<String>();
      Ui.whenShell("Connect Mass Storage Device", shell -> {
        Ui.waitFor("drives", () -> Ui.find(shell, Combo.class).get(0).isEnabled());
        collectMessages(shell, messages);
        Ui.press(shell, "OK");
        Ui.waitFor("lock message", () -> !messages.isEmpty());
        // After the first message, one more second is pumped so a second box would also be caught;
        // exactly one is asserted.
        Ui.pump(1000);
        Ui.press(shell, "Cancel");
      });
      Ui.click(window, window.getMassStorageAction());
      // Ends the lock before the drive is mounted and connected.
      holder.destroy();
      assertEquals(1, messages.size());
      assertTrue(messages.get(0), messages.get(0).contains("could not be locked for exclusive access"));

      // Mounted, so the client has to unmount it for the redirect and mount it again afterwards.
      run("mount", loop, mountPoint.getPath());
      Ui.whenShell("Connect Mass Storage Device", shell -> {
        Combo drives = Ui.find(shell, Combo.class).get(0);
        Ui.waitFor("drives", () -> drives.isEnabled());
        assertEquals("USB Drive", drives.getItem(drives.getSelectionIndex()));
        Ui.press(shell, "OK");
      });
      Ui.click(window, window.getMassStorageAction());
      // Slot 1, the loop device's base name (loop0 for /dev/loop0), the image size and RO.
      Ui.awaitStation(from, "VM CONNECT 1 " + new File(loop).getName() + " 1474560 RO");
      assertEquals("Mass Storage Device USB Drive", window.getMediaState().getChannel(1).getName());
      // findmnt prints nothing while the drive is unmounted.
      assertEquals("", mountedAt(loop));
      // the drive scan of the CD-ROM dialog skips the drive that is redirected
      Ui.whenShell("Connect CD-ROM Drive / ISO Image", shell -> {
        Ui.waitFor("drive scan", () -> button(shell, "Local ISO Image").getSelection());
        Ui.press(shell, "Cancel");
      });
      Ui.click(window, window.getCdromAction());

      Ui.click(window, window.getMassStorageDisconnectAction());
      Ui.awaitStation(from, "VM DISCONNECT 1");
      assertNull(window.getMediaState().getChannel(1));
      // The remount happens after the disconnect, so it is waited for at the same mount point.
      Ui.waitFor("mounted again", () -> mountedAt(loop).equals(mountPoint.getPath()));
    } finally {
      // Not run(): umount fails when the drive is already unmounted, and cleanup must go on to
      // detach the loop device.
      new ProcessBuilder("umount", loop).start().waitFor();
      link.delete();
      run("losetup", "-d", loop);
      image.delete();
      if (supplied) {
        helper.delete();
      }
    }
  }

  @Test
  public void isoImagesAreCheckedConnectedAndRemoteImagesMounted() throws Exception {
    // Under /run/media/tester/TESTVOL the picker lists this folder's files as "images/bad.iso on
    // TESTVOL".
    File folder = new File("/run/media/tester/TESTVOL/images");
    folder.mkdirs();
    File iso = new File(folder, "test.iso");
    File bad = new File(folder, "bad.iso");
    try {
      File content = Files.createTempDirectory("iso").toFile();
      Files.write(new File(content, "readme.txt").toPath(), "disk".getBytes());
      run("xorriso", "-as", "mkisofs", "-quiet", "-o", iso.getPath(), content.getPath());
      // 64 KiB of zeros holds no ISO9660 file system, which triggers the warning below.
      Files.write(bad.toPath(), new byte[65536]);
      // more file names than a pipe holds
      for (int i = 0; i < 1000; i++) {
        Files.createFile(new File(folder, "an-image-with-a-fairly-long-file-name-" + i + ".iso").toPath());
      }
      // The size is awaited in the VM CONNECT line.
      long size = iso.length();
      int from = Ui.stationLog().length();
      window = Ui.connect(Ui.settings("33", "Server 33"));

      AtomicReference<String> warning = new AtomicReference<String>();
      Ui.whenShell("Connect CD-ROM Drive / ISO Image", shell -> {
        Ui.waitFor("drive scan", () -> button(shell, "Local ISO Image").getSelection());
        pickIso(shell, "images/bad.iso on TESTVOL");
        // Registered before OK so it answers the warning that opens over this dialog.
        Ui.whenChild(shell, warn -> {
          warning.set(Ui.labels(warn));
          Ui.press(warn, "OK");
        });
        Ui.press(shell, "OK");
        Ui.waitFor("warning", () -> warning.get() != null);
        // The dialog stays open after the warning, so the same dialog picks again.
        pickIso(shell, "images/test.iso on TESTVOL");
        Ui.press(shell, "OK");
      });
      Ui.click(window, window.getCdromAction());
      assertTrue(warning.get(), warning.get().contains("The selected ISO file does not contain a valid ISO9660 file system."));
      Ui.awaitStation(from, "VM CONNECT 0 test.iso " + size + " RO");
      assertEquals("Local ISO Image test.iso", window.getMediaState().getChannel(0).getName());
      Ui.click(window, window.getCdromDisconnectAction());
      Ui.awaitStation(from, "VM DISCONNECT 0");

      mountServerIso(from);
      assertEquals("Remote ISO Image tools.iso", window.getMediaState().getChannel(0).getName());
      assertNotNull(window.getRemoteIso());
      Ui.awaitStation(from, "serial_port=true)");
      Ui.click(window, window.getCdromDisconnectAction());
      // A remote image is unmounted, not disconnected like a local one.
      Ui.awaitStation(from, "ISO UNMOUNT 0");
      assertNull(window.getMediaState().getChannel(0));
    } finally {
      // Removes the whole tester tree, even when the test fails.
      run("rm", "-rf", "/run/media/tester");
    }
  }

  /** Mounts the first server image through the CD-ROM / ISO dialog. */
  private void mountServerIso(int from) {
    Ui.whenShell("Connect CD-ROM Drive / ISO Image", shell -> {
      // The remote option is enabled only once the drive scan is done.
      Ui.waitFor("drive scan", () -> button(shell, "Remote Server ISO Image").isEnabled());
      // Local is cleared, then remote set, each with a Selection event as a click gives.
      check(button(shell, "Local ISO Image"), false);
      check(button(shell, "Remote Server ISO Image"), true);
      // Only the second text field, the user name, is filled. The server and path in the awaited
      // line are not entered here.
      Ui.find(shell, org.eclipse.swt.widgets.Text.class).get(1).setText("isouser");
      Ui.press(shell, "OK");
    });
    Ui.click(window, window.getCdromAction());
    Ui.awaitStation(from, "ISO MOUNT 0 fileserver /iso/tools.iso isouser");
  }

  private static String mountedAt(String device) {
    try {
      // Prints the mount point or nothing. The exit status is ignored, so an unmounted device
      // gives "".
      Process process = new ProcessBuilder("findmnt", "-n", "-o", "TARGET", "--source", device).start();
      String target = new String(process.getInputStream().readAllBytes()).trim();
      process.waitFor();
      return target;
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  private static void pickIso(Shell shell, String entry) {
    // Registered before "Select ..." opens the picker.
    Ui.whenShell("Local ISO Image", picker -> {
      org.eclipse.swt.widgets.List list = Ui.find(picker, org.eclipse.swt.widgets.List.class).get(0);
      Ui.waitFor("iso files", () -> list.isEnabled());
      list.setSelection(list.indexOf(entry));
      Ui.press(picker, "OK");
    });
    Ui.press(shell, "Select ...");
  }

  /** Collects the text of each message box that opens over the shell, and closes it. */
  private static void collectMessages(Shell shell, java.util.List<String> messages) {
    // Registers itself again after each box, so every later box over the shell is caught, one at a
    // time.
    Ui.whenChild(shell, box -> {
      messages.add(Ui.labels(box));
      Ui.press(box, "OK");
      collectMessages(shell, messages);
    });
  }

  private static void mouse(int type, org.eclipse.swt.graphics.Point at, int button) {
    Event event = new Event();
    event.type = type;
    event.x = at.x;
    event.y = at.y;
    event.button = button;
    // Posted through the window system as real input. The 100 ms pump after each event keeps them
    // in order.
    Ui.display().post(event);
    Ui.pump(100);
  }

  @Test
  public void lostAudioShowsTheDeviceDialogAndFreesTheSlot() {
    int from = Ui.stationLog().length();
    window = Ui.connect(Ui.settings("34", "Server 34"));
    AtomicReference<String> shown = new AtomicReference<String>();
    // Both scripts poll side by side: this one waits for the loss dialog, the next for the connect
    // dialog.
    Ui.whenShell("Audio", shell -> {
      shown.set(Ui.labels(shell));
      Ui.press(shell, "OK");
    });
    Ui.whenShell("Connect Audio Device", shell -> {
      Ui.waitFor("audio devices", () -> button(shell, "Connect Playback Device (Speaker / Headphones)").isEnabled());
      Ui.press(shell, "OK");
    });
    Ui.click(window, window.getAudioDeviceAction());
    Ui.awaitStation(from, "AUDIO CONNECT");
    // Cuts the audio connection at the device.
    Ui.device("DROP " + Ui.connectionSending(from, "AUDIO CONNECT"));
    Ui.waitFor("audio loss dialog", () -> shown.get() != null);
    assertTrue(shown.get(), shown.get().contains("Audio disconnected by device"));
    Ui.waitFor("audio slot freed", () -> window.getMediaState().findChannel(VmConfig.MediaType.AUDIO) == null);
  }

  @Test
  public void usbPageListsAndDisconnectsDevicesAndAppliesAndExplainsProfiles() {
    int from = Ui.stationLog().length();
    window = Ui.connect(Ui.settings("35", "Server 35"));
    // A remote image gives the page one device to list and disconnect.
    mountServerIso(from);
    AtomicReference<String> devices = new AtomicReference<String>();
    AtomicReference<String[]> profiles = new AtomicReference<String[]>();
    AtomicReference<String> help = new AtomicReference<String>();
    Ui.whenShell("Audio, Mass Storage and SmartCard Devices", shell -> {
      devices.set(Ui.labels(shell));
      Ui.press(shell, "Disconnect");
      Ui.waitFor("no devices", () -> Ui.labels(shell).contains("There are currently no devices connected."));
      // a click on the expander's header, as a user gives it
      org.eclipse.swt.widgets.ExpandBar bar = Ui.find(shell, org.eclipse.swt.widgets.ExpandBar.class).get(0);
      // 20 px in from the left, at the middle of the first header below the top spacing. Spacing 4
      // and header height 24 give y = 16.
      org.eclipse.swt.graphics.Point header = bar.toDisplay(20, bar.getSpacing() + bar.getItem(0).getHeaderHeight() / 2);
      mouse(SWT.MouseMove, header, 0);
      mouse(SWT.MouseDown, header, 1);
      mouse(SWT.MouseUp, header, 1);
      // The profile combo exists only once the item is expanded.
      Ui.waitFor("profiles", () -> !Ui.find(shell, Combo.class).isEmpty());
      Combo combo = Ui.find(shell, Combo.class).get(0);
      profiles.set(combo.getItems());
      combo.select(combo.indexOf("BIOS Keyboard"));
      // select() fires no event, so Selection is sent by hand.
      combo.notifyListeners(SWT.Selection, new Event());
      Ui.press(shell, "Apply");
      Ui.whenShell("USB Profile Help", browser -> {
        help.set(browser.getText());
        Ui.press(browser, "Close");
      });
      Ui.press(shell, "Help ...");
      Ui.press(shell, "Close");
    });
    Ui.click(window, window.getUsbDevicesAction());
    assertTrue(devices.get(), devices.get().contains("Device 1:\nRemote ISO Image tools.iso"));
    Ui.awaitStation(from, "ISO UNMOUNT 0");
    assertEquals("Generic", profiles.get()[0]);
    // Index 2 is a separator entry, not a profile.
    assertEquals("--------------------------------", profiles.get()[2]);
    assertEquals("BIOS Keyboard", profiles.get()[3]);
    // "BIOS Keyboard" sits at index 3, and 3 is what reaches the device.
    Ui.awaitStation(from, "USB PROFILE 3");
    assertEquals("USB Profile Help", help.get());
  }
}
