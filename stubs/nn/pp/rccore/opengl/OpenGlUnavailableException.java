/*
 * Stand-in for the outside remote-console engine's OpenGL error (nn.pp.rccore.opengl).
 */
package nn.pp.rccore.opengl;

public class OpenGlUnavailableException extends Exception {

    public OpenGlUnavailableException(String message) {
        super(message);
    }
}
