-- Prosody config for the app's XMPP server in tests and CI (started by start.sh, which sets
-- XMPP_RUN to the run folder and XMPP_STUBS to this folder). Domains as the app builds its JIDs:
-- users on chat.example, rooms on conference.chat.example.
run_as_root = true
pidfile = ENV_XMPP_RUN .. "/prosody.pid"
data_path = ENV_XMPP_RUN .. "/data"
plugin_paths = { ENV_XMPP_STUBS }
log = { info = ENV_XMPP_RUN .. "/prosody.log" }
interfaces = { "127.0.0.1", "::1" }
c2s_ports = { 5222 }
-- mod_yabb's /yabb/friends, for the command API on this machine only
http_ports = { 5280 }
http_interfaces = { "127.0.0.1", "::1" }
https_ports = { }
http_default_host = "chat.example"
c2s_require_encryption = true
authentication = "internal_hashed"
allow_registration = false
certificates = ENV_XMPP_RUN .. "/cert"
ssl = { key = ENV_XMPP_RUN .. "/cert/chat.example.key", certificate = ENV_XMPP_RUN .. "/cert/chat.example.crt" }

modules_enabled = {
	"roster"; "saslauth"; "tls"; "disco"; "private"; "vcard"; "blocklist"; "carbons";
	"ping"; "time"; "version"; "offline"; "smacks"; "yabb";
}
modules_disabled = { "s2s" }

VirtualHost "chat.example"

Component "conference.chat.example" "muc"
	modules_enabled = { "yabb" }
	restrict_room_creation = false
	muc_room_default_persistent = true
