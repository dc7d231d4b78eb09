#!/bin/bash
# Starts the client with the given -KEY value arguments through stubs/services.sh, which builds
# the program and starts the private D-Bus bus and the station stand-in first. The class path is
# read by sh -c, so only after services.sh has written target/classpath.txt.
set -eu
cd "$(dirname "$0")"
exec stubs/services.sh sh -c 'exec java -cp "target/classes:$(cat target/classpath.txt)" \
    com.cydavik.kxusgui.KxUserStationKvmClient "$@"' sh "$@"
