/*
 * Stand-in for the outside library's status event (nn.pp): a notification code with a severity,
 * sent by the remote-console, audio and virtual-media stand-ins.
 */
package nn.pp.common;

public class Event2 {

    public static final int DEBUG = 1;
    public static final int INFO = 2;
    public static final int WARNING = 3;
    public static final int ERROR = 4;
    public static final int FATAL = 5;

    private final int code;
    private final int severity;

    public Event2(int code, int severity) {
        this.code = code;
        this.severity = severity;
    }

    public int getCode() {
        return code;
    }

    /** 1-based: DEBUG, INFO, WARNING, ERROR, FATAL. */
    public int getSeverity() {
        return severity;
    }

    public boolean isError() {
        return severity >= ERROR;
    }

    public boolean isFatal() {
        return severity == FATAL;
    }

    public Event2 copy() {
        return new Event2(code, severity);
    }

    @Override
    public String toString() {
        return "Event2[code=" + code + ", severity=" + severity + "]";
    }
}
