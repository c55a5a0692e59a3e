# Sourced by start.sh, stop.sh and adduser.sh: where the XMPP server's config and run folder are.
XMPP_STUBS="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
XMPP_RUN="${XMPP_RUN:-$(cd "$XMPP_STUBS/../.." && pwd)/target/servers/xmpp}"
XMPP_CONFIG="$XMPP_STUBS/prosody.cfg.lua"
export XMPP_STUBS XMPP_RUN
