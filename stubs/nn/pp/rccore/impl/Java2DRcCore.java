/*
 * Stand-in for the outside remote-console engine's Java 2D core (nn.pp.rccore.impl): the engine
 * of RcCore with nothing to set up for drawing.
 */
package nn.pp.rccore.impl;

import java.util.logging.Logger;

import nn.pp.rccore.RcCore;

public final class Java2DRcCore extends RcCore {

    public Java2DRcCore(Logger logger, boolean doubleBuffered) {
        super(logger);
    }

    public void initialize() {
        logger.fine("Java 2D core ready");
    }
}
