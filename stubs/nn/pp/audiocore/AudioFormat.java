/*
 * Stand-in for the outside engine's PCM audio format (nn.pp.audiocore): sample rate, sample size
 * and channel count, with the id the device is told and the name the client shows.
 */
package nn.pp.audiocore;

import java.math.BigDecimal;

/**
 * An immutable PCM format. Formats order by quality: sample rate, then sample size, then channels,
 * so {@code Collections.max} gives the best one.
 */
public final class AudioFormat implements Comparable<AudioFormat> {

    private final int sampleRate;
    private final int sampleSizeInBits;
    private final int channels;

    public AudioFormat(int sampleRate, int sampleSizeInBits, int channels) {
        this.sampleRate = sampleRate;
        this.sampleSizeInBits = sampleSizeInBits;
        this.channels = channels;
    }

    public float getSampleRate() {
        return sampleRate;
    }

    public int getSampleSizeInBits() {
        return sampleSizeInBits;
    }

    public int getChannels() {
        return channels;
    }

    /** A compact id such as "44100/16/2". */
    public String getId() {
        return sampleRate + "/" + sampleSizeInBits + "/" + channels;
    }

    /** The display name, such as "44.1 kHz, 16 bit, Stereo". */
    @Override
    public String toString() {
        String kHz = BigDecimal.valueOf(sampleRate).movePointLeft(3).stripTrailingZeros().toPlainString();
        String layout;
        if (channels == 1) {
            layout = "Mono";
        } else if (channels == 2) {
            layout = "Stereo";
        } else {
            layout = channels + " channels";
        }
        return kHz + " kHz, " + sampleSizeInBits + " bit, " + layout;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AudioFormat)) {
            return false;
        }
        AudioFormat that = (AudioFormat) other;
        return sampleRate == that.sampleRate && sampleSizeInBits == that.sampleSizeInBits
                && channels == that.channels;
    }

    @Override
    public int hashCode() {
        return (sampleRate * 31 + sampleSizeInBits) * 31 + channels;
    }

    @Override
    public int compareTo(AudioFormat other) {
        int result = Integer.compare(sampleRate, other.sampleRate);
        if (result == 0) {
            result = Integer.compare(sampleSizeInBits, other.sampleSizeInBits);
        }
        if (result == 0) {
            result = Integer.compare(channels, other.channels);
        }
        return result;
    }
}
