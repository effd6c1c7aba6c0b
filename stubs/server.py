#!/usr/bin/env python3
"""Stand-in for the TV-guide backend the app calls over HTTP; the real one cannot be had.

It answers every endpoint the app calls, computed from the files in stubs/data and from state
kept while it runs. Routing is on the path alone; the host names are mapped to this machine by
stubs/start.sh. Standard library only.
Usage: python3 server.py [port]   (default 80)
"""
import datetime as dt
import json
import os
import struct
import subprocess
import sys
import threading
import time
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, urlsplit
from xml.sax.saxutils import escape

BASE = 'http://tvguide.example'
DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), 'data')


def load(name):
    with open(os.path.join(DATA, name + '.json'), encoding='utf-8') as f:
        return json.load(f)


CHANNELS, MENUS, HL, PROMOS = load('channels'), load('menus'), load('highlights'), load('promos')
TRAILERS, QUIZZES, BADGES, ROOMS = load('trailers'), load('quizzes'), load('badges'), load('chatrooms')
CH = {c['id']: c for c in CHANNELS}
PROG = {p['sid']: dict(p, chid=c) for c, ps in load('programmes').items() for p in ps}
QZ = {z['qi']: z for z in QUIZZES}
PR = {p['pid']: p for p in PROMOS}
# data version stamp: newest data file, in seconds
ET = max(int(os.path.getmtime(os.path.join(r, f))) for r, _, fs in os.walk(DATA) for f in fs)

# state kept while the server runs
LOCK = threading.Lock()
USERS = {u['username']: u for u in load('users')}
VOTES = {}      # (chid, sid) -> {pin: rate}
COMMENTS = {}   # (sid, chid) -> [(username, comment, datetime)]
REDEEMED = {}   # (pid, px) -> form
ANSWERS = {}    # (qi, px) -> form with score
ACTIVITY, SHARES = [], []
USER_FIELDS = ('username', 'fullname', 'email', 'phone', 'gender', 'idcard', 'indovision')


# ---- programme times (server local time) ----
def now_ms():
    return int(time.time() * 1000)


def day(ms):
    return dt.date.fromtimestamp(ms / 1000)


def at(date, hhmm):
    h, m = map(int, hhmm.split(':'))  # '24:00' is the next midnight
    d = date + dt.timedelta(days=h // 24)
    return int(time.mktime((d.year, d.month, d.day, h % 24, m, 0, 0, 0, -1)) * 1000)


def airing(p, date):
    st, en = at(date, p['st']), at(date, p['en'])
    return st, (en if en > st else at(date + dt.timedelta(days=1), p['en']))


def next_airing(p, ms):
    """The airing on at ms, else the next one."""
    for k in (-1, 0, 1):
        st, en = airing(p, day(ms) + dt.timedelta(days=k))
        if en > ms:
            return st, en


def row(p, st, en):
    return {'sid': p['sid'], 'ch': CH[p['chid']]['title'], 'st': str(st), 'en': str(en), 't': p['t'],
            'url': '%s/c/programme.php?sid=%s&st=%d' % (BASE, p['sid'], st)}


def on_day(chid, date):
    return sorted((row(p, *airing(p, date)) for p in PROG.values() if p['chid'] == chid), key=lambda r: int(r['st']))


# ---- answers ----
def answer(code, ctype, body):
    return code, ctype, body if isinstance(body, bytes) else body.encode('utf-8')


def js(obj):
    return answer(200, 'application/json; charset=UTF-8', json.dumps(obj, ensure_ascii=False))


def xml(s):
    return answer(200, 'text/xml; charset=UTF-8', '<?xml version="1.0" encoding="UTF-8"?>\n' + s)


def fail(code, why):
    return answer(code, 'text/plain; charset=UTF-8', why + '\n')


def el(d):
    return ''.join('<%s>%s</%s>' % (k, escape(str(v)), k) for k, v in d.items())


def records(rows, root='l', rec='r'):
    """Record XML: one <rec> per row, direct children of <root>."""
    return xml('<%s>\n%s</%s>' % (root, ''.join('<%s>%s</%s>\n' % (rec, el(r), rec) for r in rows), root))


def listxml(rows):
    """List XML: xs and nr ahead of the first <r>; ri, lid, nlt and nms added to each row."""
    rows = [dict(ri=i, lid=i, nlt='', nms='', **r) for i, r in enumerate(rows, 1)]
    return xml('<l>\n<xs>%d</xs><nr>%d</nr>\n%s</l>' % (ET, len(rows), ''.join('<r>%s</r>\n' % el(r) for r in rows)))


def img(name):
    return '%s/timthumb.php?src=%s' % (BASE, quote(name))


def status(ok, msg):  # ResponseParse reads <messsage>, three s
    return records([{'status': int(ok), 'messsage': msg}])


def val(v):
    return records([{'val': v}])


def programme_key(q):
    p = PROG.get(q.get('sid', ''))
    return (p['chid'], p['sid']) if p and p['chid'] == q.get('chid') else None


# ---- start-up, now playing, trailers ----
def channellist(q):
    return js({'et': ET, 'data': [{'id': c['id'], 'title': c['title'], 'img': img('ch%s.png' % c['id']),
                                   'genre': c['genre']} for c in CHANNELS]})


def landing(q):
    return listxml([{'iu': img('slide%s.jpg' % s), 't': PROG[s]['t'], 'nlu': '%s/c/highlight.php?sid=%s' % (BASE, s),
                     'nlid': s, 'nlp': 'Highlight Detail'} for s in HL['slides']])


def menu(name):
    return lambda q: listxml([{'t': m['t'], 'nlu': BASE + m['nlu'], 'nlp': m['nlp']} for m in MENUS[name]])


def nowplaying(q):
    ms, d = now_ms(), []
    for c in q.get('c', '').split(','):
        for p in PROG.values():
            st, en = next_airing(p, ms)
            if p['chid'] == c and st <= ms:
                d.append({'sid': p['sid'], 't': p['t'], 'img': img('p%s.jpg' % p['sid']), 'url': row(p, st, en)['url']})
    return js({'d': d})


def trailers(q):
    return listxml([{'iu': img('trailer-%s.jpg' % t['id']), 't': t['t'], 'nlu': '%s/c/video.php?id=%s' % (BASE, t['id']),
                     'nlid': t['id'], 'nlp': t['t']} for t in TRAILERS['items']])


def video_path(tid):
    return os.path.join(DATA, 'video', tid + '.mp4') if tid in {t['id'] for t in TRAILERS['items']} else None


def video(q):
    path = video_path(q.get('id', ''))
    if not path:
        return fail(404, 'no such trailer')
    with open(path, 'rb') as f:
        return answer(200, 'video/mp4', f.read())


def trailer_notification(q):
    tid = TRAILERS['featured']
    return js({'xs': str(TRAILERS['xs']), 'url': '%s/c/video.php?id=%s' % (BASE, tid),
               'size': str(os.path.getsize(video_path(tid))), 'id': tid})


# ---- highlights ----
def highlight_categories(q):
    return listxml([{'t': c['t'], 'nlu': '%s/c/highlight_list.php?id=%s' % (BASE, c['id']), 'nlp': c['t']}
                    for c in HL['categories']])


def highlight_list(q):
    items = next((c['items'] for c in HL['categories'] if c['id'] == q.get('id')), None)
    if items is None:
        return fail(404, 'no such category')
    return listxml([{'iu': img('hl%s.jpg' % s), 'title': PROG[s]['t'], 't': PROG[s]['t'],
                     'nlu': '%s/c/highlight.php?sid=%s' % (BASE, s), 'nlp': PROG[s]['t']} for s in items])


def highlight(q):
    p = PROG.get(q.get('sid', ''))
    if not p:
        return fail(404, 'no such programme')
    st = next_airing(p, now_ms())[0] / 1000
    c = CH[p['chid']]
    return js({'t': p['t'], 'date': time.strftime('%A, %d %B %Y %H:%M', time.localtime(st)), 'g': c['genre'],
               'ch': c['title'], 'desc': p['desc'], 'img': img('hl%s.jpg' % p['sid'])})


# ---- schedule ----
def genres(q):
    gs = list(dict.fromkeys(c['genre'] for c in CHANNELS))
    return listxml([{'t': g, 'nlu': '%s/c/genre.php?g=%s' % (BASE, quote(g)), 'nlp': g} for g in gs])


def genre(q):
    return listxml([{'t': c['title'], 'iu': img('ch%s.png' % c['id']), 'nlu': '%s/c/today.php?c=%s' % (BASE, c['id']),
                     'nlp': c['title'] + ' Today'} for c in CHANNELS if c['genre'] == q.get('g')])


def today(q):
    return js({'d': on_day(q.get('c', ''), day(now_ms()))})


def search(q):
    t = q.get('t', '')
    return js({'d': on_day(q.get('c', ''), day(int(t) if t.isdigit() else now_ms()))})


def searchtitle(q):
    s, ms = q.get('t', '').strip().lower(), now_ms()
    rows = [row(p, *next_airing(p, ms)) for p in PROG.values() if s and s in p['t'].lower()]
    return js({'d': sorted(rows, key=lambda r: int(r['st']))})


def programme(q):
    p, t = PROG.get(q.get('sid', '')), q.get('st', '')
    if not p:
        return fail(404, 'no such programme')
    st, en = airing(p, day(int(t))) if t.isdigit() else next_airing(p, now_ms())
    return js(dict(row(p, st, en), desc=p['desc'], img=img('p%s.jpg' % p['sid']), chid=p['chid'],
                   g=CH[p['chid']]['genre']))


def getrate(q):
    key = programme_key(q)
    if not key:
        return fail(404, 'no such programme')
    with LOCK:
        v = list(VOTES.get(key, {}).values())
    return xml('<l>\n<srate>%s</srate>\n<crate>%d</crate>\n</l>' % (float(sum(v)), len(v)))


def setrate(q):
    key, pin = programme_key(q), q.get('pin', '')
    try:
        rate = float(q.get('rate', ''))
    except ValueError:
        rate = -1
    if not key or not pin or not 0 <= rate <= 5:
        return fail(404 if not key else 400, 'bad vote')
    with LOCK:
        votes = VOTES.setdefault(key, {})
        first = pin not in votes
        if first:
            votes[pin] = rate
    return xml('<l><value>%d</value></l>' % first)


def track(log):
    def handle(q):
        with LOCK:
            log.append(dict(q, time=now_ms()))
        return val(1)
    return handle


# ---- comments ----
def read_comment(q):
    with LOCK:
        cs = list(COMMENTS.get((q.get('sid'), q.get('chid')), []))
    return records([{'ri': i, 't': u, 'comment': c, 'datetime': d} for i, (u, c, d) in enumerate(cs, 1)])


def insert_comment(q):
    u, c = q.get('username', ''), q.get('comment', '').strip()
    with LOCK:
        ok = u in USERS and c and programme_key(q)
        if ok:
            COMMENTS.setdefault((q['sid'], q['chid']), []).append((u, c, time.strftime('%Y-%m-%d %H:%M')))
    return val(1 if ok else 0)


# ---- users ----
def login(q):
    u = USERS.get(q.get('username', ''))
    if not u or u['password'] != q.get('password'):
        u = {}
    return records([{k: u.get(k, '') for k in USER_FIELDS}])


def chat_account(name, password):
    """Makes (or updates) the user's account on the chat server (stubs/prosody.cfg.lua), with the app password."""
    stubs = os.path.dirname(DATA)
    subprocess.run(['prosodyctl', '--config', os.path.join(stubs, 'prosody.cfg.lua'), 'register', name, 'chat.example',
                    password], cwd=os.path.dirname(stubs))


def save_user(q, new):
    n = q.get('username', '')
    if not n or not q.get('password'):
        return status(0, 'Username and password are required')
    with LOCK:
        if new == (n in USERS):
            return status(0, 'Username is already taken' if new else 'Unknown user')
        USERS[n] = {k: q.get(k, '') for k in USER_FIELDS + ('password',)}
    chat_account(n, q['password'])
    return status(1, 'Registration successful' if new else 'Profile updated')


def forgot(q):
    u = USERS.get(q.get('username', ''))
    if u and u['email'].lower() == q.get('email', '').strip().lower():
        return status(1, 'Your password has been sent to ' + u['email'])
    return status(0, 'Username and email do not match')


# ---- promos ----
def promos(q):
    return records([{'ri': i, 'lid': 5, 'tid': p['tid'], 'pid': p['pid'], 't': p['t'], 'iu': img('promo%s.jpg' % p['pid']),
                     'desc': p['desc'], 'nlu': BASE + '/c/redeem.php', 'nlid': p['pid'], 'nms': '', 'phone': p['phone'],
                     'thumbnail': img('promo%s-thumb.png' % p['pid']), 'redeem': p['redeem']}
                    for i, p in enumerate(PROMOS, 1)])


def redeem(q):
    p, px = PR.get(q.get('pid', '')), q.get('px', '')
    if not p or p['redeem'] != '1' or not px:
        return fail(404 if px else 400, 'not redeemable')
    with LOCK:
        first = (p['pid'], px) not in REDEEMED
        if first:
            REDEEMED[p['pid'], px] = q
    return val(1 if first else 0)


# ---- watch & win: quizzes and badges ----
def quiz_list(q):
    return listxml([{'t': z['t'], 'nlu': '%s/c/quiz.php?qi=%s' % (BASE, z['qi']), 'nlp': z['t']} for z in QUIZZES])


def quiz(q):
    z = QZ.get(q.get('qi', ''))
    if not z:
        return fail(404, 'no such quiz')
    body = el({'xs': ET, 'nq': len(z['questions']), 'cs': z['cs'], 'cn': z['cn'], 'iu': img('quiz%s.jpg' % z['qi']),
               'qpost': BASE + '/c/quiz_answer.php', 'bpost': '', 'qi': z['qi'], 'date': z['date']})
    for n, x in enumerate(z['questions'], 1):
        body += '\n<q>%s%s</q>' % (el({'qr': n, 'question': x['q'], 'qc': len(x['choices'])}),
                                   ''.join(el({'choice': c}) for c in x['choices']))
    return xml('<quiz>%s\n</quiz>' % body)


def quiz_answer(q):
    z, px = QZ.get(q.get('qi', '')), q.get('px', '')
    if not z or not px:
        return val('UNKNOWN')
    score = sum(a == x['key'] for a, x in zip(q.get('qa', '').split(','), z['questions']))
    with LOCK:
        if (z['qi'], px) in ANSWERS:
            return val('DUPLICATE')
        ANSWERS[z['qi'], px] = dict(q, score=score)
    return val('OK')


def earned(username):
    """Badges of a user: rating (tracked activity 6) or commenting on the badge's programme."""
    with LOCK:
        rated = {a.get('sid') for a in ACTIVITY if a.get('username') == username and a.get('activity') == '6'}
        said = {sid for (sid, _), cs in COMMENTS.items() if any(u == username for u, _, _ in cs)}
    return [b for b in BADGES if b['tid'] and b['tid'] in {'rate': rated, 'comment': said}[b['on']]]


def device_badges(px):
    with LOCK:
        done = {'quiz': any(k[1] == px for k in ANSWERS), 'promo': any(k[1] == px for k in REDEEMED),
                'share': any(s.get('px') == px for s in SHARES)}
    return [b for b in BADGES if not b['tid'] and done[b['on']]]


def badge_menu(q):
    return records([{'ri': i, 'lid': 4, 't': m['t'], 'nlt': '', 'nlu': BASE + m['nlu'], 'nlid': i, 'nlp': m['nlp'],
                     'nms': ''} for i, m in enumerate(MENUS['badges'], 1)])


def badge_titles(q):
    tids = list(dict.fromkeys(b['tid'] for b in BADGES if b['tid']))
    if q.get('username'):
        mine = {b['tid'] for b in earned(q['username'])}
        tids = [t for t in tids if t in mine]
    return records([{'ri': i, 'lid': 4, 't': PROG[t]['t'], 'tid': t, 'nlt': '', 'nlu': BASE + '/c/badge_detail.php',
                     'nlid': t, 'nlp': PROG[t]['t'], 'nms': ''} for i, t in enumerate(tids, 1)])


def badge_detail(q):
    bs = [b for b in earned(q.get('username', '')) if b['tid'] == q.get('tid')]
    return records([{'ri': i, 't': b['t'], 'desc': b['desc'], 'iu': img('badge-%s.png' % b['id'])}
                    for i, b in enumerate(bs, 1)])


def badge_collected(q):
    return records([{'t': b['t'], 'iu': img('badge-%s.png' % b['id'])} for b in device_badges(q.get('px', ''))])


def winners(q):
    with LOCK:
        names = list(USERS)
    counts = sorted(((len(earned(u)), u) for u in names), key=lambda c: (-c[0], c[1]))
    return records([{'val': '%s\\n%d badge(s)' % (u, n)} for n, u in counts if n], root='winners', rec='l')


def badge_rules(q):  # one <l>: the screen shows the val of its last row
    return records([{'val': '\\n'.join('%s\\n%s' % (b['t'], b['desc']) for b in BADGES)}], root='rules', rec='l')


def howtoplay(q):
    items = ''.join('<li><b>%s</b>: %s</li>' % (escape(b['t']), escape(b['desc'])) for b in BADGES)
    return answer(200, 'text/html; charset=UTF-8', '<!DOCTYPE html>\n<html><head><meta charset="UTF-8"><title>How To Play'
                  '</title></head><body><h1>How To Play</h1><p>Collect badges:</p><ul>%s</ul></body></html>\n' % items)


# ---- chat rooms, images ----
def chatrooms(q):
    return js({'data': [{'t': r['t'], 'iu': img('room-%s.png' % r['id']), 'nlu': r['id'], 'nlp': r['name']}
                        for r in ROOMS]})


def png(w, h, rgb):
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    raw = b''.join(b'\0' + (bytes(rgb) * w if 0 < y < h - 1 else b'\0\0\0' * w) for y in range(h))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0)) +
            chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def timthumb(q):
    """A PNG of the asked size (w, h; else by s), its colour drawn from the src name."""
    src = q.get('src', '')
    if not src:
        return fail(404, 'no src')
    dw, dh = {'small': (160, 120), 'med': (320, 240)}.get(q.get('s'), (64, 64))
    w = int(q['w']) if q.get('w', '').isdigit() else dw
    h = int(q['h']) if q.get('h', '').isdigit() else w * dh // dw
    c = zlib.crc32(src.encode('utf-8'))
    return answer(200, 'image/png', png(min(max(w, 1), 800), min(max(h, 1), 800), (c >> 16 & 255, c >> 8 & 255, c & 255)))


ROUTES = {
    '/c/new_channellist.php': channellist, '/c/images_landing.php': landing,
    '/c/l_1_n.php': menu('l_1_n'), '/c/l_2_n.php': menu('l_2_n'), '/c/l_4_n.php': menu('l_4_n'),
    '/new_nowplaying.php': nowplaying, '/c/trailers.php': trailers, '/c/video.php': video,
    '/c/trailer_notification.php': trailer_notification,
    '/c/l_3_n.php': highlight_categories, '/c/highlight_list.php': highlight_list, '/c/highlight.php': highlight,
    '/c/genres.php': genres, '/c/genre.php': genre, '/c/today.php': today,
    '/new_search.php': search, '/new_searchtitle.php': searchtitle, '/c/programme.php': programme,
    '/c/getrate.php': getrate, '/c/setrate.php': setrate,
    '/insert_track_activity.php': track(ACTIVITY), '/insert_track_share.php': track(SHARES),
    '/read_comment.php': read_comment, '/c/insert_comment.php': insert_comment,
    '/c/login.php': login, '/c/register.php': lambda q: save_user(q, True),
    '/c/update.php': lambda q: save_user(q, False), '/c/forgot.php': forgot,
    '/c/l_5.php': promos, '/c/redeem.php': redeem,
    '/c/quiz_list.php': quiz_list, '/c/quiz.php': quiz, '/c/quiz_answer.php': quiz_answer,
    '/c/badges.php': badge_menu, '/c/badge_titles.php': badge_titles, '/c/badge_detail.php': badge_detail,
    '/c/badge_collected.php': badge_collected, '/c/winners.php': winners, '/c/badge_rules.php': badge_rules,
    '/c/howtoplay.php': howtoplay, '/chatrooms.php': chatrooms, '/timthumb.php': timthumb,
}


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        self.reply(b'')

    def do_POST(self):
        self.reply(self.rfile.read(int(self.headers.get('Content-Length') or 0)))

    def reply(self, body):
        url = urlsplit(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        if body and self.headers.get('Content-Type', '').startswith('application/x-www-form-urlencoded'):
            # the app's form bodies are ISO-8859-1
            form = parse_qs(body.decode('latin-1'), keep_blank_values=True, encoding='latin-1')
            q.update({k: v[0] for k, v in form.items()})
        route = ROUTES.get(url.path)
        try:
            code, ctype, data = route(q) if route else fail(404, 'no such endpoint')
        except Exception as e:  # a fault here must still answer
            code, ctype, data = fail(500, repr(e))
        self.send_response(code)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == '__main__':
    server = ThreadingHTTPServer(('0.0.0.0', int(sys.argv[1]) if len(sys.argv) > 1 else 80), Handler)
    server.daemon_threads = True
    server.serve_forever()
