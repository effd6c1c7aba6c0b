-- Stand-in for the app's XMPP server (chat.example, which cannot be had): Debian's prosody with a
-- group-chat (MUC) component and vCards. Plain-text logins without TLS, on 127.0.0.1 only.
-- Relative paths are from the project root, where stubs/start.sh and stubs/server.py run prosody
-- and prosodyctl; data and pid file stay in target/prosody (one copy per checkout). It logs to the
-- console, which stubs/start.sh sends to target/prosody.log.
-- Accounts: stubs/server.py registers each app user with its app password (prosodyctl register).

data_path = "target/prosody"
pidfile = "prosody.pid" -- in data_path
log = { { levels = { min = "info" }, to = "console" } }
certificates = "../target/prosody" -- none: no TLS (relative to this file)
run_as_root = true -- the build runs as root in its own network namespace

interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
modules_enabled = { "roster", "saslauth", "disco", "vcard", "ping", "posix" }
modules_disabled = { "s2s", "offline" }

authentication = "internal_plain"
c2s_require_encryption = false
allow_unencrypted_plain_auth = true

VirtualHost "chat.example"

Component "conference.chat.example" "muc"
	muc_room_locking = false -- the app joins rooms, it never configures them
