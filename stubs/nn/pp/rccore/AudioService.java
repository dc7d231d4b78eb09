/*
 * Stand-in for the outside remote-console engine (nn.pp.rccore): the target's audio streams, as
 * the device reports them ("AUDIO STATUS PLAYBACK|CAPTURE" answers a format id or "-").
 */
package nn.pp.rccore;

public final class AudioService {

    /** One stream direction of the target. */
    public static final class Status {
        private final String formatId;

        Status(String formatId) {
            this.formatId = formatId;
        }

        public boolean isActive() {
            return formatId != null;
        }

        public String getFormatId() {
            return formatId;
        }
    }

    private final RcCore core;

    AudioService(RcCore core) {
        this.core = core;
    }

    public Status getPlaybackStatus() {
        return status("PLAYBACK");
    }

    public Status getCaptureStatus() {
        return status("CAPTURE");
    }

    private Status status(String direction) {
        String format = core.getAudioStatus(direction);
        return new Status(format.isEmpty() || "-".equals(format) ? null : format);
    }
}
