#!/usr/bin/env bash
# Starts Debian's prosody in the foreground (as a background job of this script) under
# stubs/xmpp/prosody.cfg.lua, with fresh data in target/servers/xmpp/data. The self-signed
# certificate (chat.example, conference.chat.example, localhost) is made once and added to
# target/servers/truststore.jks (password changeit), the trust store the test JVM is given.
# A server that this script started and that still runs is left running.
set -euo pipefail
source "$(dirname "$0")/env.sh"
if [ -f "$XMPP_RUN/prosody.run.pid" ] && kill -0 "$(cat "$XMPP_RUN/prosody.run.pid")" 2>/dev/null; then exit 0; fi
if (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null; then
  echo "port 5222 is taken by another server (the system's prosody service?)" >&2; exit 1
fi
rm -rf "$XMPP_RUN/data"
mkdir -p "$XMPP_RUN/data" "$XMPP_RUN/cert"
key="$XMPP_RUN/cert/chat.example.key" crt="$XMPP_RUN/cert/chat.example.crt"
store="$XMPP_RUN/../truststore.jks"
if [ ! -f "$crt" ]; then
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=chat.example" \
    -addext "subjectAltName=DNS:chat.example,DNS:conference.chat.example,DNS:localhost" \
    -keyout "$key" -out "$crt" 2>/dev/null
  keytool -delete -alias xmpp -keystore "$store" -storepass changeit >/dev/null 2>&1 || true
fi
if ! keytool -list -alias xmpp -keystore "$store" -storepass changeit >/dev/null 2>&1; then
  keytool -importcert -noprompt -alias xmpp -file "$crt" -keystore "$store" -storetype JKS -storepass changeit >/dev/null
fi
: >"$XMPP_RUN/prosody.log"
nohup prosody --config "$XMPP_CONFIG" -F >"$XMPP_RUN/stdout.log" 2>&1 &
echo $! >"$XMPP_RUN/prosody.run.pid"
for _ in $(seq 100); do
  if (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null; then exit 0; fi
  kill -0 "$(cat "$XMPP_RUN/prosody.run.pid")" 2>/dev/null || break
  sleep 0.1
done
echo "prosody did not start; see $XMPP_RUN/prosody.log and $XMPP_RUN/stdout.log" >&2
cat "$XMPP_RUN/stdout.log" >&2
exit 1
