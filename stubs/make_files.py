#!/usr/bin/env python3
# Stand-in for the content of the download servers: lays out FOLDER for stubs/file_server.py
# with public/support/patching-tool-info.xml (from stubs/patching-tool-info.xml) and, under
# private/ee/fix-packs/patching-tool/internal-modules/, LATEST.txt (VERSION, no newline) and
# patching-tool-internal-modules-VERSION.jar built with javac and jar from
# stubs/internal (the Modules stand-in).
#   python3 stubs/make_files.py FOLDER [VERSION]
import os
import shutil
import subprocess
import sys
import tempfile

STUBS = os.path.dirname(os.path.abspath(__file__))


def main(folder, version):
    os.makedirs(folder + "/public/support", exist_ok=True)
    shutil.copy(STUBS + "/patching-tool-info.xml", folder + "/public/support/")

    modules = folder + "/private/ee/fix-packs/patching-tool/internal-modules"
    os.makedirs(modules, exist_ok=True)

    with open(modules + "/LATEST.txt", "w") as f:
        f.write(version)

    with tempfile.TemporaryDirectory() as classes:
        subprocess.run(
            ["javac", "--release", "17", "-d", classes,
             STUBS + "/internal/com/liferay/tools/patching/internal/Modules.java"], check=True)
        subprocess.run(
            ["jar", "cf", "%s/patching-tool-internal-modules-%s.jar" % (modules, version),
             "-C", classes, "."], check=True)


if __name__ == "__main__":
    if len(sys.argv) < 2:
        sys.exit("usage: make_files.py FOLDER [VERSION]")

    main(sys.argv[1], sys.argv[2] if len(sys.argv) > 2 else "1")
