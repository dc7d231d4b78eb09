/*
 * Stand-in for the outside engine's redirectable drive (nn.pp.vmcore.impl): a device node or an
 * image file, named by its path, with the type it was listed as.
 */
package nn.pp.vmcore.impl;

import java.io.File;
import java.util.logging.Logger;

import nn.pp.vmcore.RedirectableObject;
import nn.pp.vmcore.VMCore;

public class RedirectableDrive extends RedirectableObject {

    private final File file;
    private final VMCore.DriveType type;

    public RedirectableDrive(String path, VMCore.DriveType type) {
        this.file = new File(path);
        this.type = type != null ? type : VMCore.DriveType.UNKNOWN;
    }

    public File getFile() {
        return file;
    }

    /** The type given when the drive was listed, without reading the medium. */
    public VMCore.DriveType getDriveType() {
        return type;
    }

    /** The path. */
    @Override
    public String getLongName() {
        return file.getPath();
    }

    /** The file name, such as "sdb" or "disk.iso". */
    @Override
    public String getShortName() {
        return file.getName();
    }

    @Override
    public RedirectedObject loadRedirectedObject(boolean readOnly, Logger logger) {
        return new RedirectedDrive(getFile(), readOnly, logger);
    }

    @Override
    public String toString() {
        return getLongName();
    }
}
