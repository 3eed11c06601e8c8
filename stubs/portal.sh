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
. "$stubs/daemon.sh"

if [ "$cmd" = start ]; then
	port=$3
	shift 3
	daemon_start "$dir" portal "Portal stand-in" \
		java "$@" "$stubs/PortalServer.java" "$port" "$dir/portal.port"
elif [ "$cmd" = stop ]; then
	daemon_stop "$dir" portal "Portal stand-in"
else
	echo "usage: portal.sh start DIR PORT [JVM_OPTIONS...] | stop DIR"
	exit 2
fi
