#!/usr/bin/env bash
# Starts the stand-in MORANGE server (stubs/standin) and MORANGE (the MIDlet Main.MORANGE with MORANGE.jad)
# in MicroEmulator's window. Closing the emulator stops the server too.
set -e
cd "$(dirname "$0")"
mvn -B -q -ntp compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt
HOME_DIR=${MORANGE_HOME:-$PWD/target/emu-home}
mkdir -p "$HOME_DIR/.microemulator/filesystem/root" "$HOME_DIR/standin"
CP="$(cat target/cp.txt):target/classes"
java -cp "$CP" standin.Server --data "$HOME_DIR/standin" "$@" > "$HOME_DIR/standin.log" 2>&1 &
SERVER_PID=$!
trap 'kill $SERVER_PID 2>/dev/null' EXIT
java -Duser.home="$HOME_DIR" -Dmorange.smslog="$HOME_DIR/sms.log" \
    -Dmicroedition.pim.version=1.0 -Dmorange.phonebook="$PWD/phonebook.txt" \
    -cp "$CP" org.microemu.app.Main --logCallLocation false \
    --impl org.microemu.cldc.file.FileSystem --impl standin.SmsConnector \
    Main.MORANGE --propertiesjad src/main/resources/MORANGE.jad
