# Stand-in for the install's symbol lookup script (plugin-scripts/symbol/findsymbol.pyc), which
# finds the symbols folder of the build running on the device. SymbolPath.java runs it as
#   python findsymbol.pyc MODEL BRANCH RELEASE DEVICE BUILDTYPE FLAG   (DEVICE is "None", FLAG "False")
# and reads "find:<folder>" lines (places searched) and one "symbolpath:<folder>" or
# "symbolpath:None" line.
#
# Symbols live under local roots: GAT_SYMBOLS_ROOT (several joined by ':'), default ~/gat_symbols,
# one folder per build:
#   <root>/<MODEL>/<BRANCH>/<RELEASE>/<BUILDTYPE>/symbols                 (e.g. symbols/system/lib/libc.so)
#   <root>/<MODEL>/<BRANCH>/<RELEASE>/<BUILDTYPE>/obj/KERNEL_OBJ/vmlinux  (kernel frames, beside symbols)
import os
import sys

if len(sys.argv) < 6:
    print("usage: findsymbol MODEL BRANCH RELEASE DEVICE BUILDTYPE [FLAG]", file=sys.stderr)
    print("symbolpath:None")
    sys.exit(1)

model, branch, release, _device, buildtype = sys.argv[1:6]
roots = os.environ.get("GAT_SYMBOLS_ROOT", os.path.expanduser("~/gat_symbols"))
found = "None"
for root in filter(None, roots.split(os.pathsep)):
    folder = os.path.join(os.path.abspath(root), model, branch, release, buildtype, "symbols")
    print("find:" + folder)
    if os.path.isdir(folder):
        found = folder
        break
print("symbolpath:" + found)
