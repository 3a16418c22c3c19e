#!/bin/bash
# Stands in for an Android device: builds the device root from root-template/, starts the
# stand-in (src/main/java/stub/device/DeviceStandIn.java, run from source by java) on
# 127.0.0.1:PORT, starts an adb server if none runs, connects it and waits until `adb devices`
# lists the device as "device". Needs root (chroot). Does nothing if the stand-in already runs.
# Settings: GAT_DEVICE_ROOT (default /tmp/gat-device/root), GAT_DEVICE_PORT (default 5555),
# ANDROID_ADB_SERVER_PORT (default 5037). Pids go to ROOT/../device.pids, logs beside it.
#
# Device root (paths inside ROOT). Tester input is root-owned, as are the folders holding it:
#   /system/build.prop             properties: getprop, adb banner (from the template)
#   /data/property/persist         KEY=VALUE lines written by setprop, read by getprop after build.prop
#   /dev/log/BUF                   logcat buffer BUF (main, events, radio, system); /data/log/BUF.cleared: logcat -c mark
#   /proc/kmsg                     kernel log; "cat /proc/kmsg" follows it
#   /proc/mtprof/*, /proc/log_ts, /sys/kernel/debug/tracing/*, /proc/PID/exe   kernel nodes (shell writes fail)
#   /data/dumpsys/ARGS             "dumpsys ARGS" output, ARGS joined by "_" (window_-a, activity, SurfaceFlinger, mount)
#   /data/ps/table                 "ps" output (header line first); /data/ps/threads_PID: thread lines for "ps -t PID"
#   /data/rtt/PID_TID, /data/rtt/PID   "rtt -f bt -p PID [-t TID]" output
#   /data/jbt/PID                  Java dump that "kill -3 PID" copies to /data/anr/jbt/jbt.PID
#   /data/xlog/version, tag-list   "xlog version", "xlog tag-list"; /data/xlog/filter (shell-owned): filter-export/-import
#   /data/local/tmp/am.log, aee.log, xlog.log   arguments of am, aee and other xlog calls, one line each
# Owned by the shell user (uid 2000): /data, /sdcard, /data/local, /data/local/tmp, /data/aee_exp,
# /data/anr, /data/anr/jbt, /data/log, /data/property; sync pushes create uid-2000 files.
set -e
umask 022
# The stand-in is no emulator: keep every adb server this starts (here, or forked by an adb
# client) from also listing it as emulator-5554.
export ADB_LOCAL_TRANSPORT_MAX_PORT=5553
here=$(cd "$(dirname "$0")" && pwd)
ROOT=${GAT_DEVICE_ROOT:-/tmp/gat-device/root}
PORT=${GAT_DEVICE_PORT:-5555}
state=$(dirname "$ROOT")
pids=$state/device.pids
serial=127.0.0.1:$PORT

online() { adb devices | grep -q "^$serial[[:space:]]*device$"; }
connect() {
  for _ in $(seq 150); do
    adb connect "$serial" > /dev/null 2>&1 || true
    if online; then exit 0; fi
    sleep 0.2
  done
  echo "device stand-in $serial did not come online (see $state/device.log)" >&2
  exit 1
}

if [ -f "$pids" ] && kill -0 "$(awk '/^standin/ {print $2}' "$pids")" 2> /dev/null; then
  connect
fi
[ -f "$pids" ] && "$here/stop.sh"

rm -rf "$ROOT"
mkdir -p "$ROOT"
cp -r "$here/root-template/." "$ROOT/"
bin=$ROOT/system/bin
chmod 755 "$bin"/*
cp /bin/busybox "$bin/busybox"
for applet in $(/bin/busybox --list); do
  [ -e "$bin/$applet" ] || ln -s busybox "$bin/$applet"
done
cd "$ROOT"
mkdir -p dev/log proc/mtprof sys/kernel/debug/tracing data/dumpsys data/rtt data/ps data/jbt data/xlog \
  data/data data/property data/log data/local/tmp data/aee_exp data/anr/jbt sdcard
mknod -m 666 dev/null c 1 3
touch proc/kmsg dev/log/main dev/log/events dev/log/radio dev/log/system data/ps/table \
  data/xlog/version data/xlog/tag-list data/xlog/filter data/property/persist
chown -R 0:0 .
chown 2000:2000 data sdcard data/local data/local/tmp data/aee_exp data/anr data/anr/jbt data/log \
  data/property data/property/persist data/xlog/filter

mkdir -p "$state"
: > "$pids"
if ! (exec 3<> "/dev/tcp/127.0.0.1/${ANDROID_ADB_SERVER_PORT:-5037}") 2> /dev/null; then
  setsid adb nodaemon server > "$state/adb.log" 2>&1 < /dev/null &
  echo "adb $!" >> "$pids"
fi
setsid java "$here/src/main/java/stub/device/DeviceStandIn.java" "$ROOT" "$PORT" > "$state/device.log" 2>&1 < /dev/null &
echo "standin $!" >> "$pids"
connect
