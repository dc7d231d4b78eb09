#!/bin/bash
# Stand-in for the station's system bus: starts a private dbus-daemon (stubs/dbus-private.conf),
# runs the given command with DBUS_SYSTEM_BUS_ADDRESS pointing at it, then stops the bus.
set -u
here=$(cd "$(dirname "$0")" && pwd)
dir=$(mktemp -d)
out=$(dbus-daemon --config-file="$here/dbus-private.conf" --address="unix:dir=$dir" \
    --fork --print-address=1 --print-pid=1) || exit 1
export DBUS_SYSTEM_BUS_ADDRESS=$(echo "$out" | sed -n 1p)
bus=$(echo "$out" | sed -n 2p)
"$@"
rc=$?
kill "$bus"
rm -rf "$dir"
exit $rc
