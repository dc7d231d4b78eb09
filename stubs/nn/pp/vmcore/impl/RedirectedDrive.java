/*
 * Stand-in for the outside engine's opened drive (nn.pp.vmcore.impl): opens a device node or an
 * image file with RandomAccessFile, reads its size (from sysfs for a block device) and recognises
 * an ISO 9660 file system by its "CD001" signature.
 */
package nn.pp.vmcore.impl;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import nn.pp.vmcore.VMCore;
import nn.pp.vmcore.VmException;

/**
 * A drive or image opened for redirection. Subclasses may lock the device in
 * {@link #lockAccess(boolean)}.
 */
public class RedirectedDrive extends RedirectedObject {

    /** Offset of the first ISO 9660 volume descriptor's "CD001" identifier. */
    private static final long ISO_SIGNATURE_OFFSET = 32769;
    private static final byte[] ISO_SIGNATURE = "CD001".getBytes(StandardCharsets.US_ASCII);

    protected String devicePath;
    protected Logger logger;
    protected RandomAccessFile deviceFile;
    protected boolean readOnly;
    protected VMCore.DriveType driveType = VMCore.DriveType.UNKNOWN;

    private final File file;
    /** Size found by determineGeometry, or -1 before it ran. */
    private long size = -1;

    public RedirectedDrive(File file, boolean readOnly, Logger logger) {
        this.file = file;
        this.devicePath = file.getAbsolutePath();
        this.readOnly = readOnly;
        this.logger = logger != null ? logger : Logger.getLogger(RedirectedDrive.class.getName());
    }

    /** Opens the file ("r" or "rw") and locks it; a failed lock closes it again. */
    @Override
    public void open() throws IOException, VmException {
        if (deviceFile != null) {
            throw new IOException(devicePath + " is already open");
        }
        deviceFile = new RandomAccessFile(file, readOnly ? "r" : "rw");
        try {
            lockAccess(false);
        } catch (VmException | RuntimeException e) {
            closeFile();
            throw e;
        }
        logger.log(Level.FINE, "Opened " + devicePath + (readOnly ? " read-only" : " read-write"));
    }

    /** Unlocks and closes the file. */
    @Override
    public void close() {
        try {
            lockAccess(true);
        } catch (VmException e) {
            logger.log(Level.FINE, "Unlocking " + devicePath + " failed", e);
        }
        closeFile();
    }

    /** Locks (unlock false) or unlocks the opened device; nothing here. */
    protected void lockAccess(boolean unlock) throws VmException {
    }

    /**
     * Reads the size and sets the type to CDROM when the medium carries an ISO 9660 file system;
     * otherwise the type stays as it was.
     */
    @Override
    public void determineGeometry() throws IOException {
        if (deviceFile == null) {
            throw new IOException(devicePath + " is not open");
        }
        size = currentSize();
        if (size >= ISO_SIGNATURE_OFFSET + ISO_SIGNATURE.length) {
            byte[] bytes = new byte[ISO_SIGNATURE.length];
            deviceFile.seek(ISO_SIGNATURE_OFFSET);
            try {
                deviceFile.readFully(bytes);
                if (Arrays.equals(bytes, ISO_SIGNATURE)) {
                    driveType = VMCore.DriveType.CDROM;
                }
            } catch (EOFException e) {
                // shorter than its reported size: no file system to recognise
            }
        }
        logger.log(Level.FINE, devicePath + ": " + size + " bytes, " + driveType);
    }

    @Override
    public VMCore.DriveType getDriveType() {
        return driveType;
    }

    /** The size found by determineGeometry, 0 before it ran. */
    @Override
    public long getSize() {
        return Math.max(size, 0);
    }

    @Override
    public MediumChangeState getMediumChangeState() {
        if (!file.exists()) {
            return MediumChangeState.REMOVED;
        }
        if (size < 0) {
            return MediumChangeState.NO_CHANGE;
        }
        try {
            return currentSize() == size ? MediumChangeState.NO_CHANGE : MediumChangeState.CHANGED;
        } catch (IOException e) {
            // the medium can no longer be read
            return MediumChangeState.REMOVED;
        }
    }

    /** The length of the file; for a block device, where that is 0, the size sysfs reports. */
    private long currentSize() throws IOException {
        long length = deviceFile != null ? deviceFile.length() : file.length();
        if (length > 0) {
            return length;
        }
        Path real = file.toPath().toRealPath();
        if (Files.isRegularFile(real)) {
            return length;
        }
        Path sectors = Paths.get("/sys/class/block", real.getFileName().toString(), "size");
        if (!Files.isReadable(sectors)) {
            return length;
        }
        try {
            return Long.parseLong(Files.readString(sectors).trim()) * 512;
        } catch (NumberFormatException e) {
            throw new IOException("Unreadable size in " + sectors, e);
        }
    }

    private void closeFile() {
        if (deviceFile != null) {
            try {
                deviceFile.close();
            } catch (IOException e) {
                logger.log(Level.FINE, "Closing " + devicePath + " failed", e);
            }
            deviceFile = null;
        }
    }
}
