/*
 * Stand-in for the outside engine's redirectable medium (nn.pp.vmcore): something the client can
 * redirect, a local USB drive found under /dev/disk/by-id or an ISO image file, and how to open it.
 */
package nn.pp.vmcore;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import nn.pp.vmcore.impl.RedirectableDrive;
import nn.pp.vmcore.impl.RedirectedObject;

public abstract class RedirectableObject {

    private static final Path BY_ID = Paths.get("/dev/disk/by-id");

    public abstract String getLongName();

    public abstract String getShortName();

    /** A fresh, unopened handle on the medium. */
    public abstract RedirectedObject loadRedirectedObject(boolean readOnly, Logger logger);

    /**
     * Opens the medium read-only, reads its geometry and closes it again.
     *
     * @return the type found on the medium
     */
    public VMCore.DriveType getDriveType(Logger logger) throws IOException, VmException {
        RedirectedObject obj = loadRedirectedObject(true, logger);
        obj.open();
        try {
            obj.determineGeometry();
            return obj.getDriveType();
        } finally {
            obj.close();
        }
    }

    /** The image file as a drive; its type is UNKNOWN until it is read. */
    public static RedirectableObject getIsoImage(File file) {
        return new RedirectableDrive(file.getAbsolutePath(), VMCore.DriveType.UNKNOWN);
    }

    /**
     * The machine's USB drives: the devices that the usb-* links in /dev/disk/by-id point to, each
     * once, sorted by device path. Empty when the folder does not exist.
     */
    public static List<RedirectableObject> getAvailableDrives(Logger logger) {
        Map<String, VMCore.DriveType> found = new TreeMap<>();
        if (Files.isDirectory(BY_ID)) {
            try (DirectoryStream<Path> links = Files.newDirectoryStream(BY_ID, "usb-*")) {
                for (Path link : links) {
                    if (!Files.isSymbolicLink(link)) {
                        continue;
                    }
                    String device;
                    try {
                        device = link.toRealPath().toString();
                    } catch (IOException e) {
                        // dangling link: the device is gone
                        continue;
                    }
                    VMCore.DriveType type = typeOf(device, link.getFileName().toString());
                    // a device reached through several links is listed once
                    found.putIfAbsent(device, type);
                }
            } catch (IOException e) {
                if (logger != null) {
                    logger.log(Level.WARNING, "Cannot list " + BY_ID, e);
                }
            }
        }
        List<RedirectableObject> drives = new ArrayList<>();
        for (Map.Entry<String, VMCore.DriveType> entry : found.entrySet()) {
            if (logger != null) {
                logger.log(Level.FINE, "USB drive " + entry.getKey() + " (" + entry.getValue() + ")");
            }
            drives.add(new RedirectableDrive(entry.getKey(), entry.getValue()));
        }
        return drives;
    }

    private static VMCore.DriveType typeOf(String device, String linkName) {
        if (device.startsWith("/dev/sr")) {
            return VMCore.DriveType.CDROM;
        }
        if (device.startsWith("/dev/fd")) {
            return VMCore.DriveType.FLOPPY;
        }
        if (linkName.contains("-part")) {
            return VMCore.DriveType.HARD_DISK_PARTITION;
        }
        return VMCore.DriveType.REMOVABLE;
    }
}
