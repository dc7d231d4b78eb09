package com.cydavik.kxusgui.dbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.cydavik.kxusgui.Ui;
import com.cydavik.kxusgui.model.StringPair;
import com.cydavik.kxusgui.model.TargetPortSettings;
import com.cydavik.kxusgui.service.UserStationService;

import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;

import nn.pp.audiocore.AudioFormat;
import nn.pp.rccore.RcCore;
import org.junit.Test;

public class StationServicesTest {

  @Test
  public void keyboardMacrosComeFromTheStation() throws Exception {
    boolean found = false;
    for (StringPair macro : InstanceRegistry.getConfigService().getKeyboardMacros()) {
      // With |= any macro in the list may match, in any order.
      found |= macro.getFirst().equals("p&29&&p&1&&r&1&&r&29") && macro.getSecond().equals("Ctrl+Esc");
    }
    assertTrue(found);
  }

  @Test
  public void savedPortSettingsReadBackTheSameAndReachListenersOnTheUiThread() throws Exception {
    UserStationService config = InstanceRegistry.getConfigService();
    AtomicReference<Thread> thread = new AtomicReference<Thread>();
    AtomicReference<TargetPortSettings> changed = new AtomicReference<TargetPortSettings>();
    // The UI thread must exist before the listener is added; the thread the notice arrives on is
    // compared with it.
    Ui.display();
    config.addListener(new UserStationService.ServiceListenerAdapter() {
      @Override
      public void onTargetPortSettingsChanged(String portId, TargetPortSettings settings) {
        // Only this port counts, so notices for ports saved by other tests are ignored.
        if ("roundtrip".equals(portId)) {
          thread.set(Thread.currentThread());
          changed.set(settings);
        }
      }
    });
    TargetPortSettings settings = new TargetPortSettings();
    settings.setVideoOptimization(RcCore.VideoOptimization.VIDEO);
    settings.setCompression(RcCore.Compression.JPEG_LOW);
    settings.setColorMode(RcCore.ColorMode.GRAYSCALE);
    settings.setLegacyCompression(RcCore.Compression.LOSSLESS);
    settings.setNoiseFilter(RcCore.NoiseFilter.HIGH);
    settings.setPreferredReader("Reader 1");
    settings.setPlaybackFormat(new AudioFormat(22050, 8, 1));
    settings.setCaptureBuffer(512);
    // The values read back right after the save. The change notice comes later, through the event
    // loop.
    config.savePortSettings("roundtrip", settings);

    TargetPortSettings read = config.getPortSettings("roundtrip");
    assertEquals(RcCore.VideoOptimization.VIDEO, read.getVideoOptimization());
    assertEquals(RcCore.Compression.JPEG_LOW, read.getCompression());
    assertEquals(RcCore.ColorMode.GRAYSCALE, read.getColorMode());
    assertEquals(RcCore.Compression.LOSSLESS, read.getLegacyCompression());
    assertEquals(RcCore.NoiseFilter.HIGH, read.getNoiseFilter());
    assertEquals("Reader 1", read.getPreferredReader());
    assertEquals(new AudioFormat(22050, 8, 1), read.getPlaybackFormat());
    assertEquals(512, read.getCaptureBuffer());

    // The notice is asynchronous, so events must be pumped, and it has to arrive on the display's
    // thread.
    Ui.waitFor("port_settings_changed", () -> changed.get() != null);
    assertSame(Ui.display().getThread(), thread.get());
    assertEquals(RcCore.ColorMode.GRAYSCALE, changed.get().getColorMode());
  }

  @Test
  public void logRecordsReachTheRegistryWithItsLevelNumbers() throws Exception {
    int from = Ui.stationLog().length();
    // The levels map to 3 down to 0 in this order: SEVERE is 3 and FINE is 0.
    for (Level level : new Level[] { Level.SEVERE, Level.WARNING, Level.INFO, Level.FINE }) {
      InstanceRegistry.getRegistryService().log(level, "level " + level);
    }
    Ui.awaitStation(from, "kvm_client_log(log_level=3, message=level SEVERE)");
    Ui.awaitStation(from, "kvm_client_log(log_level=2, message=level WARNING)");
    Ui.awaitStation(from, "kvm_client_log(log_level=1, message=level INFO)");
    Ui.awaitStation(from, "kvm_client_log(log_level=0, message=level FINE)");
  }
}
