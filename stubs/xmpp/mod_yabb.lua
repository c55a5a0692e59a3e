-- Prosody module for the app's own IQs, written from the app's callers (JabberLayer):
--  urn:tmp:token          get -> <value>TOKEN</value>; the token is kept in <data>/tokens/<user>,
--                         where the file server checks Basic auth "<user>:<token>".
--  yabb:mute              set stores a chat's <status nosound novibro notext mute/>, get returns it.
--  jabber:iq:notifications get -> <query count='N'/>, N read from <data>/notifications/<user>
--                         (0 when absent), the unread count kept by the social API.
--  disco#items to a room  lists the room's members as room/<user id> (affiliated users and
--                         present occupants), which the app reads as the chat's member list.
--  HTTP POST /yabb/friends (body "<user id> <user id>", from the command API's import on this
--                         machine): the two users become contacts in each other's roster with
--                         subscriptions both ways, pushed to their sessions, each getting the
--                         other's presence.
local st = require "util.stanza";
local jid_split = require "util.jid".split;
local jid_bare = require "util.jid".bare;
local new_id = require "util.id".long;
local lfs = require "lfs";

local data = prosody.paths.data;

local function read_file(dir, user)
	local f = io.open(data .. "/" .. dir .. "/" .. user);
	if not f then return nil; end
	local value = f:read("*l");
	f:close();
	return value;
end

local function write_file(dir, user, value)
	lfs.mkdir(data .. "/" .. dir);
	local f = assert(io.open(data .. "/" .. dir .. "/" .. user, "w"));
	f:write(value, "\n");
	f:close();
end

local function token(event)
	local user = jid_split(event.origin.full_jid);
	local value = read_file("tokens", user);
	if not value then
		value = new_id();
		write_file("tokens", user, value);
	end
	event.origin.send(st.reply(event.stanza):text_tag("value", value));
	return true;
end

local function notifications(event)
	local user = jid_split(event.origin.full_jid);
	local count = tonumber(read_file("notifications", user) or "0") or 0;
	event.origin.send(st.reply(event.stanza):tag("query", { xmlns = "jabber:iq:notifications", count = tostring(count) }));
	return true;
end

local mutes = module:open_store("yabb_mute");

local function mute(event)
	local stanza = event.stanza;
	local owner, chat = jid_bare(stanza.attr.from), jid_bare(stanza.attr.to);
	local all = mutes:get(owner) or {};
	if stanza.attr.type == "set" then
		local status = stanza.tags[1]:get_child("status");
		if not status then
			event.origin.send(st.error_reply(stanza, "modify", "bad-request"));
			return true;
		end
		all[chat] = { nosound = status.attr.nosound or "0", novibro = status.attr.novibro or "0",
			notext = status.attr.notext or "0", mute = status.attr.mute or "0" };
		mutes:set(owner, all);
		event.origin.send(st.reply(stanza));
	else
		local state = all[chat] or { nosound = "0", novibro = "0", notext = "0", mute = "0" };
		event.origin.send(st.reply(stanza):tag("mute", { xmlns = "yabb:mute" }):tag("status", state));
	end
	return true;
end

local function members(event)
	local stanza = event.stanza;
	local room = module:depends("muc").get_room_from_jid(jid_bare(stanza.attr.to));
	if not room then return; end
	local reply, seen = st.reply(stanza):query("http://jabber.org/protocol/disco#items"), {};
	local function add(user)
		if user and not seen[user] then
			seen[user] = true;
			reply:tag("item", { jid = room.jid .. "/" .. user }):up();
		end
	end
	for member, affiliation in room:each_affiliation() do
		if affiliation ~= "outcast" then add((jid_split(member))); end
	end
	for nick in room:each_occupant() do add(select(3, jid_split(nick))); end
	event.origin.send(reply);
	return true;
end

local rostermanager = require "core.rostermanager";

local function befriend(user, contact)
	local roster = rostermanager.load_roster(user, module.host);
	local item = roster[contact] or { groups = {} };
	item.subscription, item.ask = "both", nil;
	roster[contact] = item;
	rostermanager.save_roster(user, module.host, roster, contact);
	rostermanager.roster_push(user, module.host, contact);
end

local function friends(event)
	local a, b = (event.request.body or ""):match("^(%w+) (%w+)$");
	if not a or a == b then return 400; end
	local jid_a, jid_b = a .. "@" .. module.host, b .. "@" .. module.host;
	befriend(a, jid_b);
	befriend(b, jid_a);
	module:send(st.presence({ type = "probe", from = jid_a, to = jid_b }));
	module:send(st.presence({ type = "probe", from = jid_b, to = jid_a }));
	return 200;
end

if module:get_host_type() == "local" then
	module:depends("http");
	module:provides("http", { route = { ["POST /friends"] = friends } });
end

if module:get_host_type() == "local" then
	module:hook("iq-get/self/urn:tmp:token:query", token);
	module:hook("iq-get/host/urn:tmp:token:query", token);
	module:hook("iq-get/self/jabber:iq:notifications:query", notifications);
	module:hook("iq-get/host/jabber:iq:notifications:query", notifications);
end
if module:get_host_type() == "component" then
	module:hook("iq-get/bare/http://jabber.org/protocol/disco#items:query", members);
end
module:hook("iq-set/bare/yabb:mute:mute", mute);
module:hook("iq-get/bare/yabb:mute:mute", mute);
