#!/usr/bin/env python3
"""Stand-in for the app's alert server (getAlertStat.php), which can't be had here.

Usage: python3 alert_server.py PORT DATA_FILE
Answers a POST whose JSON body holds "pk" with the JSON array that DATA_FILE lists for that
package ("[]" when it lists none). DATA_FILE is a JSON object: package name -> array of alerts,
each with actif, lien, message_dialog, yes_btn, no_btn and all_user. It is read at each request.
"""
import json
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer


class AlertHandler(BaseHTTPRequestHandler):
    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        try:
            package = json.loads(body)["pk"]
        except (ValueError, KeyError, TypeError):
            self.send_error(400, "body must be JSON with a \"pk\" key")
            return
        with open(self.server.data_file, encoding="utf-8") as f:
            alerts = json.load(f).get(package, [])
        reply = json.dumps(alerts).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(reply)))
        self.end_headers()
        self.wfile.write(reply)


def main():
    if len(sys.argv) != 3:
        sys.exit(__doc__)
    server = HTTPServer(("127.0.0.1", int(sys.argv[1])), AlertHandler)
    server.data_file = sys.argv[2]
    print("alert server on port", server.server_port, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
