/*
 * Stand-in for the outside remote-console engine's OpenGL core (nn.pp.rccore.opengl): never made
 * here, since OpenGlRcCoreFactory reports OpenGL as unavailable.
 */
package nn.pp.rccore.opengl;

import java.util.logging.Logger;

import nn.pp.rccore.RcCore;

public abstract class OpenGlRcCore extends RcCore {

    protected OpenGlRcCore(Logger logger) {
        super(logger);
    }

    public abstract boolean isRendererReady();

    public abstract void initRenderer();
}
