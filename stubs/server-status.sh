#!/bin/bash
# Stand-in for the portal's server status script (profile key server.status.script): checks
# whether something listens on 127.0.0.1:PORT. Exit 0 means the server is down (the tool's
# convention), exit 1 that it runs. The argument is the port, or a file holding it (the
# stand-in portal writes DIR/portal.port); a missing file means down. Uses bash builtins only,
# as the tool may run it with an empty environment.
#   server-status.sh PORT|PORT_FILE
port=$1

if [[ ! $port =~ ^[0-9]+$ ]]; then
	if [[ ! -r $port ]]; then
		echo "Portal is down (no port file $port)"
		exit 0
	fi

	read -r port < "$1"
fi

if (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null; then
	echo "Portal is running on 127.0.0.1:$port"
	exit 1
fi

echo "Portal is down (nothing listens on 127.0.0.1:$port)"
exit 0
