#!/usr/bin/env python3
"""Stand-in for the app's own backend, which can't be had here; not the real service.

It answers https on 127.0.0.1:443 for the names the app calls (stubs/hosts maps them here):
  admin.php     POST login / change_password / logout  (a plain sign-in stand-in)
  stations.php  GET ?action=list, POST replace_all      (the station list with updated_at)
  ads.php       GET ?action=list, ad_click.php POST     (a plain ad stand-in; clicks go to clicks.jsonl)
  update.json, the file it points at and the ad images  (from data/files)
Its data are files in stubs/run/data, copied from stubs/seed by start.sh and read on every request,
so a run or a test may change them. The certificate is stubs/run/cert.pem, made by start.sh.

  backend.py serve          run the server
  backend.py totp [user]    print the user's current authenticator code (RFC 6238)
"""
import base64, hashlib, hmac, json, os, secrets, ssl, struct, sys, threading, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

RUN = os.path.join(os.path.dirname(os.path.abspath(__file__)), 'run')
DATA = os.path.join(RUN, 'data')
LOCK = threading.Lock()
TYPES = {'.png': 'image/png', '.gif': 'image/gif', '.json': 'application/json',
         '.apk': 'application/vnd.android.package-archive'}


def load(name, default):
    try:
        with open(os.path.join(DATA, name)) as f:
            return json.load(f)
    except FileNotFoundError:
        return default


def save(name, value):
    # Written whole and then moved in place, so a reader never sees half a file.
    path = os.path.join(DATA, name)
    with open(path + '.tmp', 'w') as f:
        json.dump(value, f, indent=2)
    os.replace(path + '.tmp', path)


def hashed(password):
    return hashlib.sha256(password.encode()).hexdigest()


def totp(secret, at=None):
    key = base64.b32decode(secret.upper() + '=' * (-len(secret) % 8))
    digest = hmac.new(key, struct.pack('>Q', int((at or time.time()) // 30)), 'sha1').digest()
    offset = digest[-1] & 15
    return '%06d' % ((struct.unpack('>I', digest[offset:offset + 4])[0] & 0x7fffffff) % 1000000)


class Handler(BaseHTTPRequestHandler):
    def reply(self, status, body, content_type='application/json'):
        data = body if isinstance(body, bytes) else json.dumps(body).encode()
        self.send_response(status)
        self.send_header('Content-Type', content_type)
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def body(self):
        try:
            return json.loads(self.rfile.read(int(self.headers.get('Content-Length') or 0)) or b'{}')
        except ValueError:
            return {}

    def token(self):
        auth = self.headers.get('Authorization', '')
        return auth[7:].strip() if auth.startswith('Bearer ') else ''

    def session_user(self):
        return load('tokens.json', {}).get(self.token()) if self.token() else None

    def stations_payload(self):
        stored = load('stations.json', {'updated_at': 0, 'stations': []})
        return {'success': True, 'updated_at': stored['updated_at'], 'stations': stored['stations']}

    def do_GET(self):
        url = urlparse(self.path)
        name = url.path.rsplit('/', 1)[-1]
        action = parse_qs(url.query).get('action', [''])[0]
        if name == 'stations.php' and action == 'list':
            return self.reply(200, self.stations_payload())
        if name == 'ads.php' and action == 'list':
            return self.reply(200, {'success': True, 'ads': load('ads.json', [])})
        if url.path.startswith('/landing/'):
            return self.reply(200, b'<html><body><h1>Advertiser page ' + name.encode() + b'</h1></body></html>', 'text/html')
        path = os.path.join(DATA, 'files', name)
        if name and os.path.isfile(path):
            with open(path, 'rb') as f:
                return self.reply(200, f.read(), TYPES.get(os.path.splitext(name)[1], 'application/octet-stream'))
        self.reply(404, {'success': False, 'message': 'Not found.'})

    def do_POST(self):
        name = urlparse(self.path).path.rsplit('/', 1)[-1]
        request = self.body()
        with LOCK:
            if name == 'admin.php':
                return self.admin(request)
            if name == 'stations.php' and request.get('action') == 'replace_all':
                if not self.session_user():
                    return self.reply(401, {'success': False, 'message': 'Session expired.'})
                stations = [s for s in request.get('stations') or [] if isinstance(s, dict)]
                old = load('stations.json', {'updated_at': 0})['updated_at']
                save('stations.json', {'updated_at': max(old + 1, int(time.time())), 'stations': stations})
                return self.reply(200, self.stations_payload())
            if name == 'ad_click.php':
                with open(os.path.join(DATA, 'clicks.jsonl'), 'a') as f:
                    f.write(json.dumps(request) + '\n')
                return self.reply(200, {'success': True})
        self.reply(400, {'success': False, 'message': 'Unknown request.'})

    def admin(self, request):
        action = request.get('action')
        users = load('users.json', {})
        if action == 'login':
            user = users.get(str(request.get('username', '')))
            if not user or user['password_sha256'] != hashed(str(request.get('password', ''))):
                return self.reply(401, {'success': False, 'message': 'Invalid admin username or password.'})
            token = secrets.token_hex(24)
            tokens = load('tokens.json', {})
            tokens[token] = request['username']
            save('tokens.json', tokens)
            return self.reply(200, {'success': True, 'token': token})
        username = self.session_user()
        if not username:
            return self.reply(401, {'success': False, 'message': 'Session expired.'})
        if action == 'logout':
            tokens = load('tokens.json', {})
            save('tokens.json', {t: u for t, u in tokens.items() if t != self.token()})
            return self.reply(200, {'success': True})
        if action == 'change_password':
            secret = users[username]['totp_secret']
            code = str(request.get('totp_code', ''))
            if not any(hmac.compare_digest(code, totp(secret, time.time() + step)) for step in (-30, 0, 30)):
                return self.reply(400, {'success': False, 'message': 'The authenticator code is not valid.'})
            if len(str(request.get('new_password', ''))) < 6:
                return self.reply(400, {'success': False, 'message': 'The new password is too short.'})
            users[username]['password_sha256'] = hashed(request['new_password'])
            save('users.json', users)
            return self.reply(200, {'success': True})
        self.reply(400, {'success': False, 'message': 'Unknown action.'})


if __name__ == '__main__':
    if sys.argv[1:2] == ['totp']:
        user = sys.argv[2] if len(sys.argv) > 2 else 'admin'
        print(totp(load('users.json', {})[user]['totp_secret']))
    elif sys.argv[1:2] == ['serve']:
        server = ThreadingHTTPServer(('127.0.0.1', 443), Handler)
        context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
        context.load_cert_chain(os.path.join(RUN, 'cert.pem'), os.path.join(RUN, 'key.pem'))
        # The handshake runs in each request's own thread, so a slow client holds up no other.
        server.socket = context.wrap_socket(server.socket, server_side=True, do_handshake_on_connect=False)
        server.serve_forever()
    else:
        sys.exit(__doc__)
