/*
 * Builds the list of redirectable drives shown to the user, each under a readable name. listDrives
 * fetches the platform's drives and hands them to buildDriveList. That method resets the static
 * counters, drops every path starting with /dev/sda and wraps each other drive in a NamedDrive. A
 * name is made from the drive kind (SD card, CD-ROM, floppy or other USB), a running number when
 * there is more than one of that kind, a partition number and any volume label found under
 * /dev/disk/by-label. The per-kind totals are counted lazily and cached in static fields for one
 * build, which is why the build is synchronized.
 */
package com.cydavik.kxusgui.drive;

import java.io.File;
import java.util.List;
import java.util.Vector;
import java.util.logging.Logger;

import nn.pp.common.Messages;
import nn.pp.vmcore.RedirectableObject;
import nn.pp.vmcore.impl.RedirectableDrive;
import nn.pp.vmcore.VMCore;

final public class DriveLister {
    /**
     * Canonical path of the SD card reader, or null when it could not be resolved.
     */
    private static String sdCardPath = null;
    /**
     * Per-kind totals, null until first counted in the current build.
     */
    private static Integer floppyCount = null;
    private static Integer cdromCount = null;
    private static Integer usbDriveCount = null;
    /**
     * Running numbers handed out as drives are named in list order.
     */
    private static int floppyIndex = 0;
    private static int cdromIndex = 0;
    private static int usbIndex = 0;
    private static int partitionIndex = 0;

    /**
     * A path ending in a digit, such as /dev/sdb1, is treated as a partition, and /dev/sdb as a
     * whole disk.
     */
    private static boolean endsWithDigit(String str) {
        if (str != null && str.length() > 0) {
            char lastChar = str.charAt(str.length() - 1);
            if(lastChar == '0' ||
               lastChar == '1' ||
               lastChar == '2' ||
               lastChar == '3' ||
               lastChar == '4' ||
               lastChar == '5' ||
               lastChar == '6' ||
               lastChar == '7' ||
               lastChar == '8' ||
               lastChar == '9')
                return true;
        }
        return false;
    }

    private static int countFloppies(List<RedirectableObject> drives) {
        // The cached total comes from the first list passed in, so buildDriveList must clear it
        // before a new list is counted.
        if(floppyCount == null) {
            floppyCount = 0;
            for(RedirectableObject obj: drives) {
                if(obj instanceof RedirectableDrive) {
                    RedirectableDrive usbDrive = (RedirectableDrive) obj;
                    if(usbDrive.getDriveType() == VMCore.DriveType.FLOPPY) {
                        floppyCount += 1;
                    }
                }
            }
        }
        return floppyCount;
    }

    private static int countCdroms(List<RedirectableObject> drives) {
        if(cdromCount == null) {
            cdromCount = 0;
            for (RedirectableObject obj : drives) {
                if (obj instanceof RedirectableDrive) {
                    RedirectableDrive usbDrive = (RedirectableDrive) obj;
                    if (usbDrive.getDriveType() == VMCore.DriveType.CDROM) {
                        cdromCount += 1;
                    }
                }
            }
        }
        return cdromCount;
    }

    private static int countUsbDrives(List<RedirectableObject> drives) {
        if(usbDriveCount == null) {
            usbDriveCount = 0;
            for (RedirectableObject obj : drives) {
                if (obj instanceof RedirectableDrive) {
                    RedirectableDrive usbDrive = (RedirectableDrive) obj;
                    String path = usbDrive.getFile().getAbsolutePath();
                    // Counts only whole-disk paths that are not on /dev/sda or the SD reader and
                    // are not CD-ROM or floppy, so partitions never raise the USB total.
                    if (!path.startsWith("/dev/sda") &&
                        (sdCardPath == null || !path.startsWith(sdCardPath)) &&
                        !endsWithDigit(path) &&
                        usbDrive.getDriveType() != VMCore.DriveType.CDROM &&
                        usbDrive.getDriveType() != VMCore.DriveType.FLOPPY)
                        usbDriveCount += 1;
                }
            }
        }
        return usbDriveCount;
    }

    /**
     * Returns 0 for a whole-disk path. Otherwise it strips the trailing digits to get the disk
     * path and counts the digit-ending paths that start with it. For example, /dev/sdb2 becomes
     * /dev/sdb, and with /dev/sdb1 and /dev/sdb2 listed the result is 2.
     */
    private static int countPartitions(List<RedirectableObject> drives, String drivePath) {
        if (!endsWithDigit(drivePath))
            return 0;
        while (endsWithDigit(drivePath)) {
            drivePath = drivePath.substring(0, drivePath.length() - 1);
        }
        int partitionCount = 0;
        for (RedirectableObject obj : drives) {
            if (obj instanceof RedirectableDrive) {
                RedirectableDrive usbDrive = (RedirectableDrive) obj;
                String path = usbDrive.getFile().getAbsolutePath();
                if (path.startsWith(drivePath) && endsWithDigit(path))
                    partitionCount += 1;
            }
        }
        return partitionCount;
    }

    /**
     * Matches the device's canonical path against the canonical path of each by-label entry.
     * Returns null when the directory can't be listed, nothing matches, or an exception occurs.
     */
    private static String findVolumeLabel(String filename) {
        try {
            // Resolve any symlink
            File link = new File(filename);
            String desired = link.getCanonicalPath();
    
            // Enumerate each block volume and try and find the one that matches our requirements
            File by_label = new File("/dev/disk/by-label");
            File[] files = by_label.listFiles();
            if (files == null) 
                return null;
            for (File f : files) 
                if (f.getCanonicalPath().equals(desired)) {
                    String volume_label = f.getName();
                    
                    // Decode \xNN escape sequences
                    for (char i = 0x00; i < 0xFF; i++) {
                        String hex_code = Integer.toHexString(i);
                        if (hex_code.length() < 2) 
                            hex_code = "0" + hex_code;
                        volume_label = volume_label.replace("\\x" + hex_code, Character.toString(i));
                    }
    
                    return volume_label;
                }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Every static counter is reset here, so names depend only on the list passed in.
     */
    private static synchronized List<RedirectableObject> buildDriveList(List<RedirectableObject> drives) {
        floppyCount = null;
        cdromCount = null;
        usbDriveCount = null;
        floppyIndex = 0;
        cdromIndex = 0;
        usbIndex = 0;
        partitionIndex = 0;
        try {
            // Resolved on every build; on failure the field is null and no drive is named as an SD
            // card.
            sdCardPath = new File("/dev/disk/by-id/usb-Generic_STORAGE_DEVICE-0:0").getCanonicalPath();
        } catch (Exception ex) {
            sdCardPath = null;
        }

        Vector<RedirectableObject> nDrives = new Vector<RedirectableObject>();
        for (RedirectableObject obj : drives) {
            RedirectableObject nObj = obj;
            if (nObj instanceof RedirectableDrive) {
                RedirectableDrive usbDrive = (RedirectableDrive) nObj;
                String path = usbDrive.getFile().getAbsolutePath();

                // Exclude /dev/sda and its partitions
                if (path.startsWith("/dev/sda")) {
                    nObj = null;
                } else {    
                    // Numbering relies on each disk coming before its partitions: /dev/sdb,
                    // /dev/sdb1, /dev/sdb2 get 0, 1, 2.
                    if (!endsWithDigit(path))
                        partitionIndex = 0;
                    else 
                        partitionIndex += 1;
                    String name;
                    if (sdCardPath != null && path.startsWith(sdCardPath)) {
                        name = Messages.get("SD Card");
                        // The partition number is added only when the card has more than one
                        // partition.
                        if (countPartitions(drives, path) > 1)
                            name += " " + Messages.get("Partition") + " " + partitionIndex;
                    } else if (usbDrive.getDriveType() == VMCore.DriveType.CDROM) {
                        name = Messages.get("USB CD-ROM");
                        if (countCdroms(drives) > 1) {
                            cdromIndex += 1;
                            name += " " + cdromIndex;
                        }
                    } else if (usbDrive.getDriveType() == VMCore.DriveType.FLOPPY) {
                        name = Messages.get("USB Floppy");
                        if (countFloppies(drives) > 1) {
                            floppyIndex += 1;
                            name += " " + floppyIndex;
                        }
                    } else {
                        // usbIndex rises only on whole-disk paths, so partitions share their
                        // disk's number. Two sticks, the second with two partitions, give names
                        // like "USB Drive 2 Partition 1".
                        if(!endsWithDigit(path))
                            usbIndex += 1;
                        name = Messages.get("USB Drive");
                        if (countUsbDrives(drives) > 1) {
                            name += " " + usbIndex;
                        } 
                        if (countPartitions(drives, path) > 1) {
                            name += " " + Messages.get("Partition") + " " + partitionIndex;
                        }
                    }
                    String label = findVolumeLabel(path);
                    if (label != null) {
                        name += " (" + label + ")";
                    }
                    nObj = new NamedDrive(usbDrive, name);
                }
            }
            // Excluded drives are null and are dropped; objects that are not RedirectableDrive
            // pass through unchanged.
            if(nObj != null) {
                nDrives.add(nObj);
            }
        }

        return nDrives;
    }

    /**
     * Entry point: fetches the available drives with the given logger and returns the named list.
     */
    public static List<RedirectableObject> listDrives(Logger logger) {
        List<RedirectableObject> drives = RedirectableObject.getAvailableDrives(logger);
        return DriveLister.buildDriveList(drives);
    }
}
