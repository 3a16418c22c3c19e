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
		python3 xdg-utils libgtk-3-0 >/dev/null
fi
mvn -B -q install -DskipTests
GAT_INSTALL=${GAT_INSTALL:-$HOME/gat-install}
bash stubs/install/lay-install.sh "$GAT_INSTALL"
bash stubs/device/start.sh
trap 'bash stubs/device/stop.sh' EXIT
mvn -B -q -pl stubs/host dependency:build-classpath -DexcludeArtifactIds=org.eclipse.ui.workbench \
	-Dmdep.outputFile=target/host.cp
export PATH="$GAT_INSTALL/bin:$PATH"
java -Dgat.install="$GAT_INSTALL" -Dddms.adb.location="$GAT_INSTALL/prebuilt/android-sdk/bin/adb" \
	-cp "stubs/host/target/classes:stubs/host/target/workbench:$(cat stubs/host/target/host.cp 2>/dev/null || cat target/host.cp)" \
	stub.host.GatHost
