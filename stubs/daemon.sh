# Shared by the stand-in servers' scripts (portal.sh, file-server.sh), which source it: runs a
# server in the background with its log, pid and port files in a folder, and stops it.

# daemon_start DIR NAME LABEL COMMAND...: runs COMMAND with its output in DIR/NAME.log and its
# pid in DIR/NAME.pid, and waits until it writes the port it listens on to DIR/NAME.port. If it
# ends or doesn't listen in time, prints the log and fails.
daemon_start() {
	local dir=$1 name=$2 label=$3
	shift 3
	rm -f "$dir/$name.port"
	nohup "$@" > "$dir/$name.log" 2>&1 < /dev/null &
	local pid=$!
	echo $pid > "$dir/$name.pid"

	for i in $(seq 1200); do
		if [ -s "$dir/$name.port" ]; then
			echo "$label runs on 127.0.0.1:$(cat "$dir/$name.port") (pid $pid)"
			return 0
		fi

		if ! kill -0 $pid 2> /dev/null; then
			break
		fi

		sleep 0.1
	done

	kill $pid 2> /dev/null || true
	cat "$dir/$name.log"
	echo "$label did not start"
	return 1
}

# daemon_stop DIR NAME LABEL: stops the server whose pid is in DIR/NAME.pid and waits for its end.
daemon_stop() {
	local dir=$1 name=$2 label=$3
	local pid
	pid=$(cat "$dir/$name.pid")
	kill "$pid" 2> /dev/null || true

	while kill -0 "$pid" 2> /dev/null; do
		sleep 0.1
	done

	rm -f "$dir/$name.pid"
	echo "$label stopped"
}
