#!/usr/bin/env bash
# Starts the game in MicroEmulator (320x240), straight into the MIDlet Gateway with the JAD's properties.
# Builds the MIDlet first when target/pingpong.jar is missing. Extra arguments go to MicroEmulator (e.g. --headless).
set -e
cd "$(dirname "$0")"
[ -f target/pingpong.jar ] || mvn -B -q package -DskipTests
M2="${M2_REPO:-$HOME/.m2/repository}/org/microemu"
exec java -cp "$M2/microemulator/2.0.4/microemulator-2.0.4.jar:$M2/microemu-jsr-120/2.0.3/microemu-jsr-120-2.0.3.jar" \
  org.microemu.app.Main --resizableDevice 320 240 --appclasspath target/pingpong.jar "$@" Gateway --propertiesjad target/pingpong.jad
