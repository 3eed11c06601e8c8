#!/bin/bash
# Stand-in for running the download server: starts stubs/file_server.py in the background,
# serving FOLDER (log RUN_DIR/file-server.log, pid RUN_DIR/file-server.pid, port
# RUN_DIR/file-server.port), and stops it.
#   file-server.sh start FOLDER PORT RUN_DIR      PORT 0 picks a free port
#   file-server.sh stop RUN_DIR
set -e
stubs=$(cd "$(dirname "$0")" && pwd)
. "$stubs/daemon.sh"

if [ "$1" = start ]; then
	mkdir -p "$4"
	run=$(cd "$4" && pwd)
	daemon_start "$run" file-server "File server stand-in" \
		python3 "$stubs/file_server.py" "$2" "$3" "$run/file-server.port"
elif [ "$1" = stop ]; then
	daemon_stop "$2" file-server "File server stand-in"
else
	echo "usage: file-server.sh start FOLDER PORT RUN_DIR | stop RUN_DIR"
	exit 2
fi
