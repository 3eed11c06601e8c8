#!/bin/bash
# Stand-in for starting and stopping the portal server: runs stubs/PortalServer.java in the
# background for the installation DIR (log DIR/portal.log, pid DIR/portal.pid, port
# DIR/portal.port, which DIR/server-status.sh checks). JVM options go to the server's JVM, so
# -javaagent:<tool home>/lib/patching-tool-agent.jar runs the agent before it starts; if the
# agent halts the JVM, start fails and prints the log.
#   portal.sh start DIR PORT [JVM_OPTIONS...]      PORT 0 picks a free port
#   portal.sh stop DIR
set -e
cmd=$1
dir=$(cd "$2" && pwd)
stubs=$(cd "$(dirname "$0")" && pwd)

if [ "$cmd" = start ]; then
	port=$3
	shift 3
	rm -f "$dir/portal.port"
	nohup java "$@" "$stubs/PortalServer.java" "$port" "$dir/portal.port" \
		> "$dir/portal.log" 2>&1 < /dev/null &
	echo $! > "$dir/portal.pid"

	for i in $(seq 1200); do
		if [ -s "$dir/portal.port" ]; then
			echo "Portal stand-in runs on 127.0.0.1:$(cat "$dir/portal.port") (pid $(cat "$dir/portal.pid"))"
			exit 0
		fi

		if ! kill -0 "$(cat "$dir/portal.pid")" 2> /dev/null; then
			break
		fi

		sleep 0.1
	done

	kill "$(cat "$dir/portal.pid")" 2> /dev/null || true
	cat "$dir/portal.log"
	echo "Portal stand-in did not start"
	exit 1
elif [ "$cmd" = stop ]; then
	pid=$(cat "$dir/portal.pid")
	kill "$pid" 2> /dev/null || true

	while kill -0 "$pid" 2> /dev/null; do
		sleep 0.1
	done

	rm -f "$dir/portal.pid"
	echo "Portal stand-in stopped"
else
	echo "usage: portal.sh start DIR PORT [JVM_OPTIONS...] | stop DIR"
	exit 2
fi
