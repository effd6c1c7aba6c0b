#!/bin/bash
# Starts the stand-in backend (the app's real servers cannot be had): maps the host names the app
# calls to this machine in /etc/hosts, starts stubs/server.py on port 80 and prosody (the chat
# server) on port 5222 unless something already answers there, and returns once they answer.
set -e
cd "$(dirname "$0")/.."

# Host names: every http:// host in the Java sources (the XML parser feature URIs excepted,
# which name no server) plus the XMPP domain.
hosts=$( { grep -rhE 'http://[A-Za-z0-9.-]+' src/main/java | grep -v '/features/' \
	| grep -oE 'http://[A-Za-z0-9.-]+' | sed 's#^http://##'; echo chat.example; } | sort -u)
for h in $hosts; do
	if ! awk -v h="$h" '!/^[[:space:]]*#/ { for (i = 2; i <= NF; i++) if ($i == h) f = 1 } END { exit !f }' /etc/hosts; then
		echo "127.0.0.1 $h" >> /etc/hosts
	fi
done

answers() {
	( exec 3<>/dev/tcp/127.0.0.1/80 \
		&& printf 'GET /c/new_channellist.php HTTP/1.0\r\nHost: tvguide.example\r\n\r\n' >&3 \
		&& head -c 12 <&3 | grep -q ' 200' ) 2>/dev/null
}

if ! answers; then
	mkdir -p target
	nohup python3 stubs/server.py 80 > target/stub-server.log 2>&1 &
	echo $! > target/stub-server.pid
	for _ in $(seq 50); do answers && break; sleep 0.2; done
	answers || { echo "stub server did not start, see target/stub-server.log" >&2; exit 1; }
fi

# XMPP (chat.example): prosody with stubs/prosody.cfg.lua, unless port 5222 already answers.
xmpp() { ( exec 3<>/dev/tcp/127.0.0.1/5222 ) 2>/dev/null; }
if ! xmpp; then
	mkdir -p target/prosody
	nohup prosody --config stubs/prosody.cfg.lua -F > target/prosody.log 2>&1 &
	for _ in $(seq 50); do xmpp && break; sleep 0.2; done
	xmpp || { echo "prosody did not start, see target/prosody.log" >&2; exit 1; }
fi
# chat accounts of the seed users (the server makes those of users registered later)
python3 -c 'import json; [print(u["username"], u["password"]) for u in json.load(open("stubs/data/users.json"))]' \
	| while read -r u p; do prosodyctl --config stubs/prosody.cfg.lua register "$u" chat.example "$p" >/dev/null; done
