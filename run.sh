#!/usr/bin/env bash
# Starts MORANGE (the MIDlet Main.MORANGE with MORANGE.jad) in MicroEmulator's window, beside the stand-in server.
set -e
cd "$(dirname "$0")"
mvn -B -q -ntp compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt
HOME_DIR=${MORANGE_HOME:-$PWD/target/emu-home}
mkdir -p "$HOME_DIR/.microemulator/filesystem/root"
exec java -Duser.home="$HOME_DIR" -cp "$(cat target/cp.txt):target/classes" org.microemu.app.Main \
    --logCallLocation false --impl org.microemu.cldc.file.FileSystem \
    Main.MORANGE --propertiesjad src/main/resources/MORANGE.jad
