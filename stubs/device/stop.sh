#!/bin/bash
# Stands in for an Android device: ends what start.sh started (the stand-in, and the adb server
# if start.sh started one), by the pids in ROOT/../device.pids, after `adb disconnect`.
# An adb server this starts does not list the stand-in as an emulator too (see start.sh).
export ADB_LOCAL_TRANSPORT_MAX_PORT=5553
ROOT=${GAT_DEVICE_ROOT:-/tmp/gat-device/root}
PORT=${GAT_DEVICE_PORT:-5555}
pids=$(dirname "$ROOT")/device.pids
[ -f "$pids" ] || exit 0
if (exec 3<> "/dev/tcp/127.0.0.1/${ANDROID_ADB_SERVER_PORT:-5037}") 2> /dev/null; then
  adb disconnect "127.0.0.1:$PORT" > /dev/null 2>&1
fi
# The stand-in leads its own process group, which holds the device shells it runs.
awk '/^standin/ {print $2}' "$pids" | while read -r pid; do kill -- "-$pid" 2> /dev/null; done
awk '/^adb/ {print $2}' "$pids" | while read -r pid; do kill "$pid" 2> /dev/null; done
rm -f "$pids"
