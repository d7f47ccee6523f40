#!/usr/bin/env bash
# Starts one phone: MicroEmulator's window with the program, its file system under the folder given.
# Usage: ./run.sh FOLDER    Two programs started with two folders are two phones.
set -eu
cd "$(dirname "$0")"
dir=$(mkdir -p "${1:?usage: ./run.sh FOLDER}" && cd "$1" && pwd)
mvn -q -B -ntp compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
cp="target/classes:$(cat target/classpath.txt)"
# BlueCove's emulator server joins the phones on this machine; start it when none is running.
if ! (exec 3<>/dev/tcp/127.0.0.1/8090) 2>/dev/null; then
  java -cp "$cp" com.intel.bluetooth.rmi.Server > "$dir/bluetooth-server.log" 2>&1 &
  sleep 2
fi
# MicroEmulator keeps its settings and the phone's file system (fsRoot) under user.home.
exec java -Duser.home="$dir" -Dbluecove.stack=emulator -cp "$cp" org.microemu.app.Main \
  --impl org.microemu.cldc.file.FileSystem --appclassloader system com.nokia.mid.appl.sensor.SensorMidlet
