#!/usr/bin/env bash
# Starts or stops the replacements of the app's servers for a run or a test: stubs/servers.sh start|stop
# State, logs and PIDs go to target/servers/. The JVM of a run or test trusts the HTTPS server through
# target/servers/truststore.jks (password "changeit"), which the pom's surefire argLine names.
set -euo pipefail
ROOT="$(cd "$(dirname "$0")/.." && pwd)"
OUT="$ROOT/target/servers"
PORT="${SERVER_PORT:-443}"
# Outside services with fixed hosts in the code (GIF, places and YouTube searches, YouTube thumbnails, Google's profile) reach
# this server through the tests' host mapping (target/hosts, written by the pom), so the certificate names them too.
SAN="dns:localhost,dns:api.tenor.com,dns:maps.googleapis.com,dns:www.googleapis.com,dns:img.youtube.com,ip:127.0.0.1"

start_server() {
  if [ -f "$OUT/server.pid" ] && kill -0 "$(cat "$OUT/server.pid")" 2>/dev/null; then return; fi
  mkdir -p "$OUT/classes" "$OUT/state"
  javac -d "$OUT/classes" "$ROOT"/stubs/server/src/*.java
  if ! keytool -list -alias localhost -keystore "$OUT/truststore.jks" -storepass changeit >/dev/null 2>&1 || [ ! -f "$OUT/server.p12" ] \
    || [ "$(cat "$OUT/san" 2>/dev/null)" != "$SAN" ]; then
    rm -f "$OUT/server.p12" "$OUT/server.crt"
    keytool -delete -alias localhost -keystore "$OUT/truststore.jks" -storepass changeit >/dev/null 2>&1 || true
    keytool -genkeypair -alias localhost -keyalg RSA -keysize 2048 -validity 30 -dname CN=localhost \
      -ext "SAN=$SAN" -keystore "$OUT/server.p12" -storetype PKCS12 -storepass changeit -noprompt
    keytool -exportcert -rfc -alias localhost -keystore "$OUT/server.p12" -storepass changeit -file "$OUT/server.crt"
    keytool -importcert -alias localhost -file "$OUT/server.crt" -keystore "$OUT/truststore.jks" \
      -storetype JKS -storepass changeit -noprompt
    echo "$SAN" >"$OUT/san"
  fi
  # shellcheck disable=SC2086
  nohup java -cp "$OUT/classes" Server "$PORT" "$OUT/server.p12" changeit "$ROOT/stubs/server/data" "$OUT/state" \
    ${BILLING_PUBLIC_KEY:-} >"$OUT/server.log" 2>&1 &
  echo $! >"$OUT/server.pid"
  for _ in $(seq 1 50); do
    if grep -q "^listening" "$OUT/server.log" 2>/dev/null; then return; fi
    sleep 0.2
  done
  echo "server did not start; see $OUT/server.log" >&2
  exit 1
}

stop_one() {
  if [ -f "$OUT/$1.pid" ]; then
    kill "$(cat "$OUT/$1.pid")" 2>/dev/null || true
    rm -f "$OUT/$1.pid"
  fi
}

case "${1:-}" in
  start)
    start_server
    # --- XMPP server (issue 14) ---
    if [ -f "$ROOT/stubs/xmpp/start.sh" ]; then bash "$ROOT/stubs/xmpp/start.sh"; fi
    ;;
  stop)
    stop_one server
    # --- XMPP server (issue 14) ---
    if [ -f "$ROOT/stubs/xmpp/stop.sh" ]; then bash "$ROOT/stubs/xmpp/stop.sh"; fi
    ;;
  *) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
