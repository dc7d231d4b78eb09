/*
 * Stand-in for the outside remote-console engine's OpenGL factory (nn.pp.rccore.opengl): there is
 * no OpenGL renderer in this stand-in, so the client falls back to the Java 2D core.
 */
package nn.pp.rccore.opengl;

import java.util.logging.Logger;

import nn.pp.rccore.RcCore;

public final class OpenGlRcCoreFactory {

    private OpenGlRcCoreFactory() {
    }

    public static RcCore create(Logger logger, boolean doubleBuffered) throws OpenGlUnavailableException {
        throw new OpenGlUnavailableException("No OpenGL renderer in the engine stand-in");
    }
}
