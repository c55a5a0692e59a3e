#!/usr/bin/env bash
# Stops the prosody that start.sh started (by its process id); does nothing when none runs.
set -uo pipefail
source "$(dirname "$0")/env.sh"
pidfile="$XMPP_RUN/prosody.run.pid"
[ -f "$pidfile" ] || exit 0
pid="$(cat "$pidfile")"
if kill "$pid" 2>/dev/null; then
  for _ in $(seq 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.1; done
fi
rm -f "$pidfile"
