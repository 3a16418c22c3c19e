#!/bin/sh
# Lays a working install folder (what the host's osgi.install.area points into as
# INSTALL_DIR/modules/eclipse/): the repo's install/ data files, links to Debian's programs in
# place of the prebuilt ones, and the stand-ins from stubs/install/. Re-running replaces.
# Usage: lay-install.sh INSTALL_DIR    (a path without spaces: some callers split command strings)
set -e
[ $# -eq 1 ] || { echo "usage: $0 INSTALL_DIR" >&2; exit 2; }
here=$(cd "$(dirname "$0")" && pwd)
repo=$(cd "$here/../.." && pwd)
mkdir -p "$1"
dst=$(cd "$1" && pwd)

# Debian's program NAME: /usr/bin first (not a per-user shim), else PATH.
prog() { if [ -x "/usr/bin/$1" ]; then echo "/usr/bin/$1"; else command -v "$1" || true; fi; }

# link DEST NAME: DEST -> Debian's NAME, or a warning when it is not installed.
link() {
    mkdir -p "$(dirname "$dst/$1")"
    rm -f "$dst/$1"
    p=$(prog "$2")
    if [ -n "$p" ]; then ln -s "$p" "$dst/$1"; else echo "warning: $2 not found, $1 not laid" >&2; fi
}

# put SRC DEST: copies a stand-in, executable.
put() {
    mkdir -p "$(dirname "$dst/$2")"
    rm -f "$dst/$2"
    cp "$here/$1" "$dst/$2"
    chmod +x "$dst/$2"
}

if [ -d "$repo/install" ]; then
    cp -R "$repo/install/." "$dst/"
else
    echo "warning: $repo/install not found, data files not laid" >&2
fi
mkdir -p "$dst/modules/eclipse"

link prebuilt/android-sdk/bin/adb adb
link prebuilt/android-sdk/bin/gdb gdb-multiarch
# binutils-multiarch makes the plain addr2line read every architecture (ARM and AArch64 too).
link prebuilt/android-sdk/bin/arm-linux-androideabi-addr2line addr2line
link prebuilt/android-sdk/bin/aarch64-linux-android-addr2line addr2line
link prebuilt/python/bin/python python3
link prebuilt/ftracetools/perl/perl perl
link prebuilt/ftracetools/gtkwave/bin/gtkwave gtkwave

for f in fix_cmd.pl convert2vcd.pl ftrace_cputime.pl convert2systrace.pl; do
    put "prebuilt/ftracetools/perl/$f" "prebuilt/ftracetools/perl/$f"
done
put prebuilt/ftracetools/bin/sched_switch_v2 prebuilt/ftracetools/bin/sched_switch_v2
put modules/MediatekLogView/MediatekLogView modules/MediatekLogView/MediatekLogView
put gnome-open bin/gnome-open
put cmd.exe bin/cmd.exe

# Compiled by the same python3 the install links, so the .pyc's magic number matches.
py=$(prog python3)
mkdir -p "$dst/plugin-scripts/symbol"
rm -f "$dst/plugin-scripts/symbol/findsymbol.pyc"
if [ -n "$py" ]; then
    "$py" -c 'import py_compile, sys; py_compile.compile(sys.argv[1], cfile=sys.argv[2], doraise=True)' \
        "$here/plugin-scripts/symbol/findsymbol.py" "$dst/plugin-scripts/symbol/findsymbol.pyc"
else
    echo "warning: python3 not found, findsymbol.pyc not laid" >&2
fi
echo "install laid in $dst"
