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

-- Room configuration: the app's owner form sets muc#roomconfig_allowinvites, which
-- prosody 0.12 shows only in a room's disco#info. The owner's form offers it with the same value
-- (anyone may invite into an open room; into a members-only room when members may invite), and a
-- submitted value sets whether members may invite (prosody's allow_member_invites).
if module:get_host_type() == "component" then
	module:hook("muc-config-form", function(event)
		local room = event.room;
		table.insert(event.form, {
			name = "muc#roomconfig_allowinvites";
			type = "boolean";
			label = "Allow users to invite other users";
			value = not room:get_members_only() or not not room:get_allow_member_invites();
		});
	end, 90-4);
	module:hook("muc-config-submitted/muc#roomconfig_allowinvites", function(event)
		if event.room:set_allow_member_invites(event.value) then
			event.status_codes["104"] = true;
		end
	end);
	-- Every member asks a room for its owner list to learn who runs it (the app's admin); prosody
	-- gives that list to owners only, so members and occupants get it here.
	module:hook("iq-get/bare/http://jabber.org/protocol/muc#admin:query", function(event)
		local stanza = event.stanza;
		local item = stanza.tags[1]:get_child("item");
		if not item or item.attr.affiliation ~= "owner" or item.attr.role then return; end
		local room = module:depends("muc").get_room_from_jid(jid_bare(stanza.attr.to));
		if not room or room:get_affiliation(stanza.attr.from) == "owner" then return; end
		if not room:get_affiliation(stanza.attr.from) and not room:get_occupant_jid(stanza.attr.from) then return; end
		local reply = st.reply(stanza):query("http://jabber.org/protocol/muc#admin");
		for owner in room:each_affiliation("owner") do
			reply:tag("item", { affiliation = "owner", jid = owner }):up();
		end
		event.origin.send(reply);
		return true;
	end, 1);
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
