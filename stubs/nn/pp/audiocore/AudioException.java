/*
 * Stand-in for the outside engine's audio error (nn.pp.audiocore): thrown by impl.AudioCoreImpl
 * for a connect it refuses before talking to the device.
 */
package nn.pp.audiocore;

public class AudioException extends Exception {

    private static final long serialVersionUID = 1L;

    public AudioException(String message) {
        super(message);
    }
}
