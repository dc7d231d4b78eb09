/*
 * Stand-in for the outside remote-console engine (nn.pp.rccore): a failed remote ISO request.
 */
package nn.pp.rccore;

public class RemoteIsoException extends Exception {

    public RemoteIsoException(String message) {
        super(message);
    }
}
