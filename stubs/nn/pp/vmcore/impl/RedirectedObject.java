/*
 * Stand-in for the outside engine's opened medium (nn.pp.vmcore.impl): the handle the core opens
 * to read a drive's size and type before redirecting it.
 */
package nn.pp.vmcore.impl;

import java.io.IOException;

import nn.pp.vmcore.VMCore;
import nn.pp.vmcore.VmException;

public abstract class RedirectedObject {

    /** Whether the medium is still the one whose geometry was read. */
    public enum MediumChangeState {
        NO_CHANGE, CHANGED, REMOVED
    }

    public abstract void open() throws IOException, VmException;

    public abstract void close();

    /** Reads the size and the type of the opened medium. */
    public abstract void determineGeometry() throws IOException;

    public abstract VMCore.DriveType getDriveType();

    /** The size in bytes found by determineGeometry. */
    public abstract long getSize();

    public abstract MediumChangeState getMediumChangeState();
}
