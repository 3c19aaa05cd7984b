#!/usr/bin/env bash
# Stand-in for the Monsoon server (a CouchDB) for tests and the example: starts it in the
# background on 127.0.0.1:$MONSOON_PORT (default 5985), writes its pid file and waits until it answers.
set -euo pipefail
cd "$(dirname "$0")"
PORT="${MONSOON_PORT:-5985}"
PID_FILE="monsoon-$PORT.pid"
LOG_FILE="monsoon-$PORT.log"

answers() {
  node -e "require('http').get('http://127.0.0.1:$PORT/', r => process.exit(r.statusCode === 200 ? 0 : 1)).on('error', () => process.exit(1))"
}

if [ -f "$PID_FILE" ] && kill -0 "$(cat "$PID_FILE")" 2>/dev/null; then
  echo "Monsoon stand-in already running (pid $(cat "$PID_FILE"), port $PORT)"
  exit 0
fi
[ -d node_modules ] || npm ci --no-audit --no-fund

MONSOON_PORT="$PORT" nohup node server.js > "$LOG_FILE" 2>&1 &
echo $! > "$PID_FILE"

for _ in $(seq 1 100); do
  if answers; then
    echo "Monsoon stand-in running (pid $(cat "$PID_FILE"), http://127.0.0.1:$PORT)"
    exit 0
  fi
  if ! kill -0 "$(cat "$PID_FILE")" 2>/dev/null; then break; fi
  sleep 0.3
done
echo "Monsoon stand-in did not start; see $PWD/$LOG_FILE" >&2
cat "$LOG_FILE" >&2
kill "$(cat "$PID_FILE")" 2>/dev/null || true
rm -f "$PID_FILE"
exit 1
