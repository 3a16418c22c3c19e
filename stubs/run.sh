#!/usr/bin/env bash
# Starts GAT as its users run it, on a clean checkout: installs from Debian what the run needs,
# builds, lays the install folder (GAT_INSTALL, default ~/gat-install), starts the device
# stand-in and opens the host window on the display it is given.
set -euo pipefail
cd "$(dirname "$0")/.."
if [ "${GAT_SKIP_APT:-}" != 1 ]; then
	export DEBIAN_FRONTEND=noninteractive
	apt-get update -qq
	apt-get install -y -qq adb busybox-static xterm gtkwave gdb-multiarch binutils-multiarch perl \
		python3 xdg-utils libgtk-3-0 nautilus >/dev/null
fi
# Every module writes the outside jars it needs to target/host.cp; the host's list is used.
mvn -B -q package dependency:build-classpath -DskipTests -DexcludeGroupIds=com.jalrarel.gat \
	-DexcludeArtifactIds=org.eclipse.ui.workbench -Dmdep.outputFile=target/host.cp
# Every adb server of the run, also one ddmlib restarts, lists the device stand-in once.
export ADB_LOCAL_TRANSPORT_MAX_PORT=5553
GAT_INSTALL=${GAT_INSTALL:-$HOME/gat-install}
bash stubs/install/lay-install.sh "$GAT_INSTALL"
bash stubs/device/start.sh
trap 'bash stubs/device/stop.sh' EXIT
cp=stubs/host/target/classes:stubs/host/target/workbench:stubs/ddms/target/classes
for part in 001_com 002_gat 003_actions 004_view 005_view 006_profile; do cp=$cp:$part/target/classes; done
export PATH="$GAT_INSTALL/bin:$PATH"
java -Dgat.install="$GAT_INSTALL" -Dddms.adb.location="$GAT_INSTALL/prebuilt/android-sdk/bin/adb" \
	-cp "$cp:$(cat stubs/host/target/host.cp)" stub.host.GatHost
