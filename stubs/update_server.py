#!/usr/bin/env python3
# Stand-in for the maker's update server, which can't be had here: serves on 127.0.0.1 the version text
# given on the command line at the version file's path, for checkForUpdates (-Dviva.update.url).
# Usage: python3 stubs/update_server.py VERSION [PORT]
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer

PATH = "/sh29_xk02_v9/viva_version.txt"
VERSION = sys.argv[1].encode()


class VersionFile(BaseHTTPRequestHandler):
    def do_GET(self):
        if self.path != PATH:
            self.send_error(404)
            return
        self.send_response(200)
        self.send_header("Content-Type", "text/plain")
        self.send_header("Content-Length", str(len(VERSION)))
        self.end_headers()
        self.wfile.write(VERSION)


port = int(sys.argv[2]) if len(sys.argv) > 2 else 8029
print(f"serving http://127.0.0.1:{port}{PATH}", flush=True)
HTTPServer(("127.0.0.1", port), VersionFile).serve_forever()
