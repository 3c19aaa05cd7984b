#!/usr/bin/env bash
# Stand-in for the Monsoon server (a CouchDB) for tests and the example: stops the server that
# start.sh started on $MONSOON_PORT (default 5985), by the pid in its pid file.
set -uo pipefail
cd "$(dirname "$0")"
PORT="${MONSOON_PORT:-5985}"
PID_FILE="monsoon-$PORT.pid"

if [ ! -f "$PID_FILE" ]; then
  echo "Monsoon stand-in not running (no $PID_FILE)"
  exit 0
fi
PID="$(cat "$PID_FILE")"
kill "$PID" 2>/dev/null || true
for _ in $(seq 1 50); do
  kill -0 "$PID" 2>/dev/null || break
  sleep 0.1
done
kill -0 "$PID" 2>/dev/null && kill -9 "$PID" 2>/dev/null
rm -f "$PID_FILE"
echo "Monsoon stand-in stopped (pid $PID)"
