#!/bin/bash
# Stand-in for running the download server: starts stubs/file_server.py in the background,
# serving FOLDER (log RUN_DIR/file-server.log, pid RUN_DIR/file-server.pid, port
# RUN_DIR/file-server.port), and stops it.
#   file-server.sh start FOLDER PORT RUN_DIR      PORT 0 picks a free port
#   file-server.sh stop RUN_DIR
set -e
stubs=$(cd "$(dirname "$0")" && pwd)

if [ "$1" = start ]; then
	mkdir -p "$4"
	run=$(cd "$4" && pwd)
	rm -f "$run/file-server.port"
	nohup python3 "$stubs/file_server.py" "$2" "$3" "$run/file-server.port" \
		> "$run/file-server.log" 2>&1 < /dev/null &
	echo $! > "$run/file-server.pid"

	for i in $(seq 100); do
		if [ -s "$run/file-server.port" ]; then
			echo "File server stand-in runs on 127.0.0.1:$(cat "$run/file-server.port") (pid $!)"
			exit 0
		fi

		sleep 0.1
	done

	kill $! 2> /dev/null || true
	cat "$run/file-server.log"
	exit 1
elif [ "$1" = stop ]; then
	pid=$(cat "$2/file-server.pid")
	kill "$pid" 2> /dev/null || true

	while kill -0 "$pid" 2> /dev/null; do
		sleep 0.1
	done

	rm -f "$2/file-server.pid"
	echo "File server stand-in stopped"
else
	echo "usage: file-server.sh start FOLDER PORT RUN_DIR | stop RUN_DIR"
	exit 2
fi
