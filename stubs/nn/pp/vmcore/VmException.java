/*
 * Stand-in for the outside engine's virtual-media error (nn.pp.vmcore): thrown when a drive cannot
 * be opened, locked or redirected, optionally with a numeric error code.
 */
package nn.pp.vmcore;

public class VmException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int errorCode;

    public VmException(String message) {
        super(message);
        this.errorCode = 0;
    }

    /** Wraps a cause; the message is the cause's. */
    public VmException(Throwable cause) {
        super(cause);
        this.errorCode = 0;
    }

    public VmException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    /** The code given to the constructor, or 0. */
    public int getErrorCode() {
        return errorCode;
    }
}
