#!/usr/bin/env bash
# Stops the node server started by start.sh (PostgreSQL is left running).
DIR="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
PIDFILE="$DIR/server.pid"
if [ -f "$PIDFILE" ] && kill "$(cat "$PIDFILE")" 2>/dev/null; then
  for _ in $(seq 1 10); do kill -0 "$(cat "$PIDFILE")" 2>/dev/null || break; sleep 0.5; done
  echo "Parse stand-in stopped"
else
  echo "Parse stand-in not running (no live pid in $PIDFILE)"
fi
rm -f "$PIDFILE"
