/*
 * Wraps a redirected drive so that it can only be used while unmounted and locked. open checks
 * through a shell pipeline whether the device is mounted. If it is, open unmounts it with a sudo
 * helper script and records that fact, so close can mount it again after the device is closed.
 * lockAccess takes a whole-file lock on the device, shared when read-only and exclusive otherwise.
 * A medium change is reported only for CD-ROMs. wasMounted is set by open and cleared by close, so
 * the two must be paired.
 */
package com.cydavik.kxusgui.drive;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.SneakyThrows;
import nn.pp.common.Messages;
import nn.pp.vmcore.VMCore;
import nn.pp.vmcore.VmException;
import nn.pp.vmcore.impl.RedirectedObject;
import nn.pp.vmcore.impl.RedirectedDrive;
import com.cydavik.kxusgui.codec.StreamReader;
import com.cydavik.kxusgui.toolbar.util.KvmUtils;

/**
 * Ensures single access to a drive
 *
 */
public final class ManagedDrive extends RedirectedDrive {

    private static final Level logLevel = Level.FINE;
    /**
     * Lock currently held on the device file; null when unlocked.
     */
    private FileLock lock;
    /**
     * Set by open when it unmounted the device; read and then cleared by close.
     */
    private boolean wasMounted = false;

    public ManagedDrive(File file, boolean readOnly, Logger logger) {
        super(file, readOnly, logger);
    }

    @SneakyThrows
    private boolean isMounted() {
        try {
            // The pattern is anchored at line start and ends with a space, so /dev/sdb does not
            // match a line for /dev/sdb1. Exit code 0 means a matching mount line exists.
            StreamReader result = KvmUtils.runShellCommand("mount | grep '^" + devicePath + " '");
            if(result.exitCode == 0)
                return true;
        }
        catch(Exception ex) {
            throw new VmException(ex);
        }
        return false;
    }

    @Override
    @SneakyThrows
    public final void open() {
        if(isMounted()) {
            logger.log(logLevel, "Drive " + devicePath + " is mounted; unmounting ...");
            try {
                // This will cause this device to be unmounted.
                String mountCmd = "/usr/local/sbin/mount_usb.sh umount " + devicePath;
                ArrayList<String> cmdList = new ArrayList<String>();
                // The -n flag makes sudo fail instead of prompting for a password. The command is
                // split on spaces, so the device path must not contain any.
                cmdList.addAll(Arrays.asList(new String[]{"/bin/sudo", "-n"}));
                cmdList.addAll(Arrays.asList(mountCmd.split(" ")));
                StreamReader result = KvmUtils.runCommand(cmdList.toArray(new String[0]));
                // A nonzero exit aborts open before super.open, reporting the device and the exit
                // code.
                if(result.exitCode != 0) {
                    throw new VmException(1610612738,
                            MessageFormat.format(Messages.get("Cannot unmount device {0}: {1}"),
                                    devicePath, result.exitCode));
                }
            } catch (Exception ex) {
                // Rethrows a VmException as it is rather than wrapping it twice.
                throw (ex instanceof VmException) ? (VmException) ex : new VmException(ex);
            }

            wasMounted = true;
            logger.log(logLevel, "... unmounting done");
        }
        else {
            logger.log(logLevel, "Drive " + devicePath + " is not mounted.");
            wasMounted = false;
        }
        super.open();
    }

    @Override
    public final void close() {
        // The device is closed before the remount is started.
        super.close();
        if(wasMounted) {
            logger.log(logLevel, "Drive " + devicePath + " was mounted; re-mounting ...");
            try {
                try {
                    // This will cause this device to be mounted again.
                    String mntCmd = "/usr/local/sbin/mount_usb.sh mount " + devicePath;
                    ArrayList<String> cmdList = new ArrayList<String>();
                    cmdList.addAll(Arrays.asList(new String[]{"/bin/sudo", "-n"}));
                    cmdList.addAll(Arrays.asList(mntCmd.split(" ")));
                    // The remount is launched without waiting for it, so only a failure to start
                    // it is logged. That failure gives a warning and close does not throw.
                    Runtime.getRuntime().exec(cmdList.toArray(new String[0]));
                } catch (Exception ex) {
                    throw new VmException(ex);
                }
                logger.log(logLevel, "... re-mounting done");
            }
            catch(VmException ex) {
                logger.log(Level.WARNING, "re-mounting drive " + devicePath + " failed!");
            }
        }
        else {
            logger.log(logLevel, "Drive " + devicePath + " was not mounted.");
        }
        // Cleared so a repeated close does not mount the device again.
        wasMounted = false;
    }

    @Override
    protected final synchronized void lockAccess(boolean unlock) throws VmException {
        if (unlock) {
            if (lock != null) {
                try {
                    // Release errors are ignored, and the field is cleared either way.
                    lock.release();
                } catch (IOException ex) {
                    // release failures are ignored
                }
                lock = null;
            }
        } else {
            try {
                // tryLock returns null when another program holds a conflicting lock and throws
                // OverlappingFileLockException when this JVM already holds one. Both cases end in
                // the VmException below.
                lock = deviceFile.getChannel().tryLock(0, Long.MAX_VALUE, readOnly);
            } catch (IOException | OverlappingFileLockException ex) {
                // a failed lock attempt, or a lock this program already holds, is reported below
            }
            if (lock == null) {
                throw new VmException(1610612742, Messages.get("Could not lock drive access"));
            }
        }
    }

    @Override
    public final synchronized RedirectedObject.MediumChangeState getMediumChangeState() {
        if (driveType == VMCore.DriveType.CDROM) {
            return super.getMediumChangeState();
        }
        // Every drive kind other than CD-ROM always reports NO_CHANGE.
        return RedirectedObject.MediumChangeState.NO_CHANGE;
    }

}
