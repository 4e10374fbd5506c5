#!/usr/bin/env bash
# Starts the local Parse stand-in: PostgreSQL 15, role/database "picmessages", then node server.js
# on http://127.0.0.1:1337/parse (pictures at /imagefile/<objectId>). Idempotent; run as root.
set -euo pipefail
DIR="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
LOG="$DIR/server.log"
PIDFILE="$DIR/server.pid"
PORT="${PORT:-1337}"
HEALTH="http://127.0.0.1:$PORT/parse/health"

as_postgres() { (cd / && runuser -u postgres -- "$@"); }
psql_q() { as_postgres psql -v ON_ERROR_STOP=1 -qtAX "$@"; }

# 1. PostgreSQL
if ! pg_isready -q -h 127.0.0.1; then
  pg_ctlcluster 15 main start || service postgresql start || true
fi
for _ in $(seq 1 30); do pg_isready -q -h 127.0.0.1 && break; sleep 1; done
pg_isready -h 127.0.0.1 || { echo "PostgreSQL is not accepting connections" >&2; exit 1; }

# 2. Role and database (parse-server creates its tables itself; no extension needed)
if [ "$(psql_q -c "SELECT 1 FROM pg_roles WHERE rolname='picmessages'")" != "1" ]; then
  psql_q -c "CREATE ROLE picmessages LOGIN PASSWORD 'picmessages'"
fi
if [ "$(psql_q -c "SELECT 1 FROM pg_database WHERE datname='picmessages'")" != "1" ]; then
  psql_q -c "CREATE DATABASE picmessages OWNER picmessages"
fi

# 3. Node dependencies
if [ ! -d "$DIR/node_modules" ]; then
  (cd "$DIR" && npm ci --omit=dev --no-audit --no-fund)
fi

# 4. The server
if curl -sf -o /dev/null "$HEALTH"; then
  echo "Parse stand-in already running at $HEALTH"
  exit 0
fi
cd "$DIR"
nohup node server.js >>"$LOG" 2>&1 &
PID=$!
for _ in $(seq 1 60); do
  if curl -s "$HEALTH" | grep -q '"ok"'; then
    echo "$PID" >"$PIDFILE"
    echo "Parse stand-in started (pid $PID) at $HEALTH; log: $LOG"
    exit 0
  fi
  kill -0 "$PID" 2>/dev/null || break
  sleep 1
done
kill "$PID" 2>/dev/null || true
echo "Parse stand-in did not become healthy; last log lines:" >&2
tail -n 40 "$LOG" >&2
exit 1
