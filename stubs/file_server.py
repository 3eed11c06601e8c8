#!/usr/bin/env python3
# Stand-in for the download servers the tool fetches from (patching-tool-info.xml, the internal
# modules): serves FOLDER by URL path on 127.0.0.1:PORT (0 picks a free port, written to
# PORT_FILE), both to direct requests (download.url) and to requests sent to it as an HTTP proxy
# (proxy.http.host/port): "GET http://any.host/a/b" serves FOLDER/a/b whatever the host. HTTPS
# tunnels (CONNECT) are refused with 501. Started in the background by stubs/file-server.sh.
#   python3 stubs/file_server.py FOLDER PORT [PORT_FILE]
import functools
import http.server
import os
import sys
import urllib.parse


class Handler(http.server.SimpleHTTPRequestHandler):

    def translate_path(self, path):
        if "://" in path:
            path = urllib.parse.urlsplit(path).path

        return super().translate_path(path)


if __name__ == "__main__":
    handler = functools.partial(Handler, directory=sys.argv[1])
    server = http.server.ThreadingHTTPServer(("127.0.0.1", int(sys.argv[2])), handler)

    if len(sys.argv) > 3:
        with open(sys.argv[3] + ".tmp", "w") as f:
            f.write(str(server.server_address[1]))

        os.replace(sys.argv[3] + ".tmp", sys.argv[3])

    print("File server stand-in serves %s on 127.0.0.1:%d" % (
        sys.argv[1], server.server_address[1]), flush=True)
    server.serve_forever()
