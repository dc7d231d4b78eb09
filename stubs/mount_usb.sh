#!/bin/sh
# Stand-in for the station's /usr/local/sbin/mount_usb.sh, which the client runs through
# "sudo -n" to take a mounted USB drive away from the station while it is redirected:
#   mount_usb.sh umount <device>   unmounts it and remembers where it was mounted
#   mount_usb.sh mount <device>    mounts it there again
set -e
saved=/run/mount_usb.$(basename "$2")
case "$1" in
    umount)
        findmnt -n -o TARGET --source "$2" > "$saved"
        umount "$2"
        ;;
    mount)
        mount "$2" "$(cat "$saved")"
        rm -f "$saved"
        ;;
    *)
        echo "usage: $0 umount|mount <device>" >&2
        exit 2
        ;;
esac
