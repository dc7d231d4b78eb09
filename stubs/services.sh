#!/bin/bash
# Stand-in for the station's services: starts a private dbus-daemon (stubs/dbus-private.conf) as
# the system bus and pcscd (the smart-card readers) where installed, builds the program, starts the station stand-in (stubs/station: Config and
# KvmClientRegistry on that bus, the KVM device on 127.0.0.1:$DEVICE_PORT), runs the given command
# with DBUS_SYSTEM_BUS_ADDRESS, DEVICE_PORT, STATION_LOG (the station's output) and STATION_SETTINGS
# (the station's settings file, by default a copy of stubs/station/station.properties that the
# station re-reads when it changes) set, then stops the station and the bus and exits with the
# command's status.
set -u
here=$(cd "$(dirname "$0")" && pwd)
root=$(dirname "$here")
dir=$(mktemp -d)
bus=
station=
pcsc=

stop() {
    if [ -n "$station" ]; then
        kill "$station" 2>/dev/null
        wait "$station" 2>/dev/null
    fi
    if [ -n "$bus" ]; then
        kill "$bus"
    fi
    if [ -n "$pcsc" ]; then
        kill "$pcsc"
    fi
    rm -rf "$dir"
}
trap stop EXIT

out=$(dbus-daemon --config-file="$here/dbus-private.conf" --address="unix:dir=$dir" \
    --fork --print-address=1 --print-pid=1) || exit 1
export DBUS_SYSTEM_BUS_ADDRESS=$(echo "$out" | sed -n 1p)
bus=$(echo "$out" | sed -n 2p)
# The smart-card readers: pcscd with the virtual reader of vsmartcard-vpcd, where installed.
if command -v pcscd >/dev/null && ! pgrep -x pcscd >/dev/null; then
    pcscd --foreground >/dev/null 2>&1 &
    pcsc=$!
    sleep 1
fi

export DEVICE_PORT=${DEVICE_PORT:-5900}
export STATION_LOG=$dir/station.log
if [ -z "${STATION_SETTINGS:-}" ]; then
    cp "$here/station/station.properties" "$dir/station.properties"
    export STATION_SETTINGS=$dir/station.properties
fi

(cd "$root" \
    && mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt) \
    || exit 1

# $! is the subshell that becomes java; its output goes to the terminal and to $STATION_LOG.
(cd "$root" && exec java -cp "target/classes:$(cat target/classpath.txt)" station.StationStandIn \
    -DEVICE_PORT "$DEVICE_PORT" -SETTINGS "$STATION_SETTINGS") > >(tee "$STATION_LOG") 2>&1 &
station=$!

deadline=$((SECONDS + 60))
until grep -qx 'station ready' "$STATION_LOG" 2>/dev/null; do
    if ! kill -0 "$station" 2>/dev/null || [ "$SECONDS" -ge "$deadline" ]; then
        echo "services.sh: the station stand-in did not start (see above)" >&2
        exit 1
    fi
    sleep 0.2
done

"$@"
exit $?
