#!/bin/bash
# Builds the client, then starts it on the private D-Bus bus (stubs/services.sh) with the given
# -KEY value arguments.
set -eu
cd "$(dirname "$0")"
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
exec stubs/services.sh java -cp "target/classes:$(cat target/classpath.txt)" \
    com.cydavik.kxusgui.KxUserStationKvmClient "$@"
