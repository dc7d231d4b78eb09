/*
 * Stand-in for the remote-console engine's checked connection error (nn.pp.rccore).
 */
package nn.pp.rccore;

public class ConnectionException extends Exception {

    public ConnectionException() {
        super();
    }

    public ConnectionException(String message) {
        super(message);
    }

    public ConnectionException(Throwable cause) {
        super(cause);
    }
}
