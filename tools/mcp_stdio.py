#!/usr/bin/env python3
"""Relays a stdio MCP client to the module's MCP local socket.

Forward the socket to this machine first, as the module's settings page shows:

    adb forward tcp:18765 localabstract:<name>
    python3 tools/mcp_stdio.py --port 18765 --token <token>

The bridge connects to 127.0.0.1:<port>, sends {"auth": token} as its first line and waits for
{"authenticated": true}; then each line from stdin goes to the socket and each line from the
socket goes to stdout, until either side ends.
"""
import argparse
import json
import socket
import sys
import threading


def relay_stdin(connection):
    for line in sys.stdin.buffer:
        if not line.strip():
            continue
        connection.sendall(line if line.endswith(b"\n") else line + b"\n")
    try:
        connection.shutdown(socket.SHUT_WR)
    except OSError:
        pass


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=18765)
    parser.add_argument("--token", required=True)
    args = parser.parse_args()

    connection = socket.create_connection(("127.0.0.1", args.port))
    reader = connection.makefile("rb")
    connection.sendall((json.dumps({"auth": args.token}) + "\n").encode("utf-8"))
    hello = reader.readline()
    try:
        authenticated = json.loads(hello).get("authenticated") is True
    except ValueError:
        authenticated = False
    if not authenticated:
        sys.stderr.write("MCP: the module refused the token or closed the connection\n")
        return 1

    threading.Thread(target=relay_stdin, args=(connection,), daemon=True).start()
    for line in reader:
        sys.stdout.buffer.write(line)
        sys.stdout.buffer.flush()
    return 0


if __name__ == "__main__":
    sys.exit(main())
