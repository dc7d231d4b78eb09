/*
 * Wraps a redirectable drive under the display name chosen by DriveLister. When the drive is
 * opened, it is loaded as a ManagedDrive, so access goes through mount handling and locking.
 */
package com.cydavik.kxusgui.drive;

import java.util.logging.Logger;

import nn.pp.vmcore.impl.RedirectableDrive;
import nn.pp.vmcore.impl.RedirectedObject;

/**
 * Drive with a custom display name
 *
 */
public final class NamedDrive extends RedirectableDrive {

    private final String displayName;

    public NamedDrive(RedirectableDrive drive, String displayName) {
        super(drive.getFile().getAbsolutePath(), drive.getDriveType());
        this.displayName = displayName;
    }

    @Override
    public final String getLongName() {
        // A null display name falls back to the inherited long name.
        return displayName != null ? displayName : super.getLongName();
    }

    @Override
    public final RedirectedObject loadRedirectedObject(boolean readOnly, Logger logger) {
        return new ManagedDrive(this.getFile(), readOnly, logger);
    }

}
