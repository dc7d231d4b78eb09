/*
 * Stand-in for the outside engine's local audio device list (nn.pp.audiocore.impl.devices): the
 * machine's Java Sound mixers that can play (SourceDataLine) or record (TargetDataLine), with the
 * PCM formats their lines report.
 */
package nn.pp.audiocore.impl.devices;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

import nn.pp.audiocore.AudioDevice;
import nn.pp.audiocore.AudioFormat;

/**
 * Lists the local audio devices. When Java Sound offers no mixer for a direction (a machine
 * without sound hardware), that direction's list holds one stand-in device named
 * "default [default]", the name the client picks on Linux.
 */
public final class AudioDevices {

    /** Rates tried where Java Sound leaves the rate open. */
    private static final int[] OPEN_RATES = {48000, 44100, 22050};
    /** Channel counts tried where Java Sound leaves the count open. */
    private static final int[] OPEN_CHANNELS = {1, 2};
    /**
     * Most channels a listed format may have; ALSA's plug devices report up to 2^30 - 1, which
     * no device plays.
     */
    private static final int MAX_CHANNELS = 8;

    private AudioDevices() {
    }

    /** Mixers that offer a SourceDataLine, best formats first. */
    public static List<AudioDevice> getOutputDevices() {
        return list(SourceDataLine.class);
    }

    /** Mixers that offer a TargetDataLine, best formats first. */
    public static List<AudioDevice> getInputDevices() {
        return list(TargetDataLine.class);
    }

    private static List<AudioDevice> list(Class<? extends DataLine> lineClass) {
        List<AudioDevice> devices = new ArrayList<>();
        Mixer.Info[] mixers;
        try {
            mixers = AudioSystem.getMixerInfo();
        } catch (RuntimeException | LinkageError e) {
            mixers = new Mixer.Info[0];
        }
        for (Mixer.Info info : mixers) {
            Line.Info[] lines;
            try {
                Mixer mixer = AudioSystem.getMixer(info);
                lines = lineClass == SourceDataLine.class ? mixer.getSourceLineInfo() : mixer.getTargetLineInfo();
            } catch (RuntimeException | LinkageError e) {
                continue;
            }
            Set<AudioFormat> formats = new TreeSet<>(Comparator.reverseOrder());
            for (Line.Info line : lines) {
                if (line instanceof DataLine.Info && lineClass.isAssignableFrom(line.getLineClass())) {
                    for (javax.sound.sampled.AudioFormat format : ((DataLine.Info) line).getFormats()) {
                        addPcm(format, formats);
                    }
                }
            }
            if (!formats.isEmpty()) {
                devices.add(new Device(info.getName(), new ArrayList<>(formats)));
            }
        }
        if (devices.isEmpty()) {
            devices.add(new Device("default [default]", List.of(new AudioFormat(44100, 16, 2),
                    new AudioFormat(22050, 16, 2), new AudioFormat(16000, 16, 1))));
        }
        return devices;
    }

    /**
     * Adds a PCM format, expanding an open rate or channel count to common values. Only whole-byte
     * sample sizes (8, 16, 24, 32 bit) and at most MAX_CHANNELS channels are kept.
     */
    private static void addPcm(javax.sound.sampled.AudioFormat format, Set<AudioFormat> formats) {
        javax.sound.sampled.AudioFormat.Encoding encoding = format.getEncoding();
        if (!encoding.equals(javax.sound.sampled.AudioFormat.Encoding.PCM_SIGNED)
                && !encoding.equals(javax.sound.sampled.AudioFormat.Encoding.PCM_UNSIGNED)) {
            return;
        }
        int bits = format.getSampleSizeInBits();
        if (bits <= 0 || bits > 32 || bits % 8 != 0) {
            return;
        }
        float rate = format.getSampleRate();
        int[] rates = rate == AudioSystem.NOT_SPECIFIED || rate <= 0 ? OPEN_RATES : new int[] {Math.round(rate)};
        int channels = format.getChannels();
        if (channels > MAX_CHANNELS) {
            return;
        }
        int[] counts = channels == AudioSystem.NOT_SPECIFIED || channels <= 0 ? OPEN_CHANNELS : new int[] {channels};
        for (int r : rates) {
            for (int c : counts) {
                formats.add(new AudioFormat(r, bits, c));
            }
        }
    }

    /** A device found by this listing. */
    private static final class Device implements AudioDevice {
        private final String name;
        private final List<AudioFormat> formats;

        private Device(String name, List<AudioFormat> formats) {
            this.name = name;
            this.formats = Collections.unmodifiableList(formats);
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public List<AudioFormat> getFormats() {
            return formats;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
