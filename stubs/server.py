# Stand-in for the app's web servers: every host in stubs/hosts, http on 127.0.0.1:80
# and https on 127.0.0.1:443 (stubs/server.crt, server.key). State lives in memory, seeded from stubs/seed.json.
# Usage: python3 stubs/server.py
# POST /__error (path=... after /index.php/apis) makes the next request to that path answer HTTP 500,
# in a test run only. POST /__balance gives a customer a balance only in a test run (TestSupport starts the server with
# STUBS_TEST_RUN=1); started by hand the server refuses it, and a balance then changes only by a sale.
import json, os, random, ssl, struct, sys, threading, time, zlib
from email.parser import BytesParser
from email.policy import HTTP
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote_plus, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
API = '/index.php/apis'
TABLE_TYPES = ['1', '7', '7', '7', '7', '30', '30', '30', '30', '30']  # 10 tables x 50 tokens fit SetTokenTask's buffers
UNLOCK_TABLE = 9  # the last 30-day table is kept for unlock tokens
TABLE_SIZE = 50
FREE_COUNT = 2
lock = threading.RLock()
TEST_RUN = os.environ.get('STUBS_TEST_RUN') == '1'


def make_tables(device_id):
    rnd, seen, tables = random.Random(device_id), set(), []
    for i, t in enumerate(TABLE_TYPES):
        tokens = []
        while len(tokens) < TABLE_SIZE:
            n = rnd.randrange(10 ** 11, 2 ** 48)
            if n not in seen:
                seen.add(n)
                tokens.append(str(n))
        tables.append({'table_name': 'T%02d' % (i + 1), 'type': t, 'list_token': tokens, 'status': ['0'] * TABLE_SIZE})
    return tables


def load_state():
    seed = json.load(open(os.path.join(HERE, 'seed.json')))
    st = {'customers': {}, 'boxes': {}, 'prices': seed['prices'], 'firmware': seed['firmware'],
          'transactions': [], 'deposits': [], 'data': [], 'logs': [], 'gps': []}
    for c in seed['customers']:
        st['customers'][c['id']] = dict(c, balance=0, fcm_token=None)
    for b in seed['boxes']:
        st['boxes'][b['serial']] = dict(b, owner=None, setup_time=None, unlocked=False, paid=0,
                                        tables=make_tables(b['device_id']))
    return st


state = load_state()


def now_str(t=None):
    return time.strftime('%Y-%m-%d %H:%M:%S', time.localtime(t or time.time()))


def ok(**kw):
    return dict(result='success', **kw)


def fail(message):
    return {'result': 'fail', 'message': message}


def customer(f):
    return state['customers'].get(f.get('customer_id', ''))


def box_by_id(f):
    return next((b for b in state['boxes'].values() if str(b['device_id']) == f.get('device_id', '')), None)


def unlock_remaining(b):
    return 0 if b['unlocked'] else max(0, state['prices'][b['sku']]['unlock'] - b['paid'])


def take_token(tables):
    """Hands out the next token of the given tables: status "1" = handed out (the box gets type 0 for it)."""
    for t in tables:
        for i, s in enumerate(t['status']):
            if s == '0':
                t['status'][i] = '1'
                return t, t['list_token'][i]
    return None, None


def record_sale(c, b, table, token, price):
    c['balance'] -= price
    b['paid'] += price
    tr = state['transactions']
    tr.append({'id': str(len(tr) + 1), 'token_table': table['table_name'], 'token_value': token,
               'token_id': str(table['list_token'].index(token) + 1), 'customer_id': c['id'],
               'token_type': table['type'], 'date_time': now_str(), 'device_id': str(b['device_id']),
               'status': 'success', 'price': str(price)})


def info(c):
    return {'name': c['name'], 'address': c['address'], 'subcounty': c['subcounty'],
            'avatar': urlsplit(c['avatar']).path.lstrip('/'), 'balance': str(c['balance'])}


def login(f):
    c = customer(f)
    if not c or c['pin'] != f.get('pin_code'):
        return fail('Customer ID or PIN code is incorrect')
    return ok(message='Login success', info=info(c))


def customer_info(f):
    c = customer(f)
    return ok(info=info(c)) if c else fail('Customer ID is invalid')


def tigo(f):
    c = customer(f)
    if not c:
        return fail('Customer ID is invalid')
    amount = int(f.get('amount') or 0)
    if amount <= 0:
        return fail('Amount must be greater than 0')
    d = state['deposits']
    d.append({'id': str(len(d) + 1), 'customer_id': c['id'], 'type': 'deposit', 'date_time': now_str(),
              'amount': str(amount), 'balance': str(c['balance']), 'payment_method': 'tigo',
              'description': 'Tigo Pesa deposit', 'status': 'pending'})
    return ok(redirect_uri='https://backend.example%s/credit/tigo/pay?ref=%s' % (API, len(d)))


def tigo_page(f):
    d = state['deposits'][int(f.get('ref', '0')) - 1]
    return ('<html><body><h2>Tigo Pesa</h2><p>Payment of TZS %s for customer %s is pending.</p>'
            '<p>Confirm it on your phone. Your balance is credited once Tigo reports the payment.</p></body></html>'
            % (d['amount'], d['customer_id']), 'text/html')


def fcm_token(f):
    c = customer(f)
    if not c:
        return fail('Customer ID is invalid')
    c['fcm_token'] = f.get('fcm_token')
    return ok(message='FCM token saved')


def price_list(f):
    b = box_by_id(f)
    if not b:
        return fail('Device ID is invalid')
    p = state['prices'][b['sku']]
    lst = [{'id': str(i + 1), 'sku': b['sku'], 'day': d, 'price': str(p[d])} for i, d in enumerate(['7', '30'])]
    return ok(list_price=lst, unlock_remaining=unlock_remaining(b))


def box_and_customer(f):
    b, c = box_by_id(f), customer(f)
    return b, c, (fail('Device ID is invalid') if not b else fail('Customer ID is invalid') if not c else None)


def unlock_quote(f):
    b, c, err = box_and_customer(f)
    return err or ok(quote=str(unlock_remaining(b)), message='Unlocked' if b['unlocked'] else 'Locked')


def purchase(f):
    b, c, err = box_and_customer(f)
    if err:
        return err
    day = f.get('token_type')
    if day not in ('7', '30'):
        return fail('Invalid token type')
    price = state['prices'][b['sku']][day]
    if c['balance'] < price:
        return fail('Insufficient balance')
    tables = [t for i, t in enumerate(b['tables']) if t['type'] == day and i != UNLOCK_TABLE]
    table, token = take_token(tables)
    if not token:
        return fail('No %s days token left for this device' % day)
    record_sale(c, b, table, token, price)
    return ok(message='You bought a %s days token' % day, token=token, award=None, award_message=None)


def unlock(f):
    b, c, err = box_and_customer(f)
    if err:
        return err
    if b['unlocked']:
        return fail('Device is already unlocked')
    price = unlock_remaining(b)
    if c['balance'] < price:
        return fail('Insufficient balance')
    table, token = take_token([b['tables'][UNLOCK_TABLE]])
    if not token:
        return fail('No unlock token left for this device')
    record_sale(c, b, table, token, price)
    b['unlocked'] = True
    return ok(message='Device unlocked', token=token)


def token_reply(b, tables):
    return ok(message='', device_id=str(b['device_id']), sku=b['sku'], is_unlock=b['unlocked'], list_token=tables)


def token_tables(f):
    b, c = state['boxes'].get(f.get('serial_number', '')), customer(f)
    if not b:
        return fail('Serial number is invalid')
    if not c:
        return fail('Customer ID is invalid')
    b['owner'] = c['id']
    b['setup_time'] = b['setup_time'] or int(time.time())
    return token_reply(b, b['tables'])


def free_tokens(f):
    b = box_by_id(f)
    if not b:
        return fail('Device ID is invalid')
    tokens = [take_token([b['tables'][0]])[1] for _ in range(FREE_COUNT)]
    tokens = [t for t in tokens if t]
    if not tokens:
        return fail('No free token left for this device')
    return token_reply(b, [{'table_name': 'T01', 'type': '1', 'list_token': tokens, 'status': ['1'] * len(tokens)}])


def history(key):
    def h(f):
        c = customer(f)
        return ok(transactions=[t for t in state[key] if t['customer_id'] == c['id']]) if c else fail('Customer ID is invalid')
    return h


def device_info(f):
    b = box_by_id(f)
    if not b:
        return fail('Device ID is invalid')
    t = int(time.time())
    start = b['setup_time'] or t
    days = {'1': 1, '7': 7, '30': 30}
    paid = sum(days[x['type']] for x in b['tables'] for s in x['status'] if s == '1')
    used = (t - start) // 86400
    cycles = [d['cycle_count'] for p in state['data'] if p['device_id'] == str(b['device_id']) for d in p['data']]
    return ok(info={'serial_number': b['serial'], 'token_end_date': now_str(start + paid * 86400),
                    'amount_paid': str(b['paid']), 'time': t, 'status': 'unlocked' if b['unlocked'] else
                    ('active' if paid > used else 'expired'), 'cycle_count': cycles[-1] if cycles else '0',
                    'num_days_paid': str(paid), 'num_days_expired': str(max(0, used - paid)),
                    'remain_days': max(0, paid - used), 'used_days': used})


def data_string(f):
    return json.loads(f['data_string'])


def post_info(f):
    d = data_string(f)
    if not box_by_id({'device_id': str(d.get('device_id'))}):
        return fail('Device ID is invalid')
    state['data'].append({'device_id': d.get('device_id'), 'date': d.get('date'), 'data': d.get('data', []),
                          'received': now_str()})
    return ok(message='Data saved')


def post_gps(f):
    state['gps'].append({'received': now_str(), 'data': data_string(f)})
    return ok(message='GPS saved')


def post_log(f):
    fl = f.get('file') or {}
    state['logs'].append({k: f.get(k) for k in ('serial_number', 'customer_id', 'device_id', 'date_report')} |
                         {'file_name': fl.get('name'), 'size': len(fl.get('data', b'')),
                          'text': fl.get('data', b'').decode('utf-8', 'replace'), 'received': now_str()})
    return ok(message='Log saved')


def fw_name():
    return 'solarbox_%d.bin' % state['firmware']['version']


def check_version(f):
    v = state['firmware']['version']
    new = int(f.get('device_version') or 0) < v
    return ok(has_new_ver='1' if new else '0', version=str(v),
              bin_url='http://firmware.example/firmware/' + fw_name())


def firmware_file(f):
    fw = state['firmware']
    return random.Random(fw['version']).randbytes(fw['size']), 'application/octet-stream'


def avatar(f):
    # a tiny 8x8 PNG in a colour taken from the path
    rgb = zlib.crc32(f['_path'].encode()).to_bytes(4, 'big')[:3]
    raw = b''.join(b'\0' + rgb * 8 for _ in range(8))
    chunk = lambda k, d: struct.pack('>I', len(d)) + k + d + struct.pack('>I', zlib.crc32(k + d))
    png = (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', 8, 8, 8, 2, 0, 0, 0)) +
           chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))
    return png, 'image/png'


def get_state(f):
    return state


def set_balance(f):
    # test runs only: the one way to give a customer a balance (nothing in the app credits one)
    if not TEST_RUN:
        return fail('Balances are given only in a test run')
    c = customer(f)
    if not c:
        return fail('Customer ID is invalid')
    c['balance'] = int(f['balance'])
    return ok(info=info(c))


def set_error(f):
    # test runs only: the next request to the given path answers HTTP 500 with no JSON body
    if not TEST_RUN:
        return fail('Errors are made only in a test run')
    state.setdefault('errors', []).append(API + f['path'])
    return ok()


def server_error(f):
    return b'Internal Server Error', 'text/plain'


FW_HOSTS = ('cloud.example', 'firmware.example', 'firmware-api.example')
ROUTES = {
    ('backend.example', API + '/customer/login'): login,
    ('backend.example', API + '/customer/info'): customer_info,
    ('backend.example', API + '/credit/tigo'): tigo,
    ('backend.example', API + '/credit/tigo/pay'): tigo_page,
    ('backend.example', API + '/customer/fcm_token'): fcm_token,
    ('server.example', API + '/token/purchase/get_list_token_price'): price_list,
    ('server.example', API + '/token/unlock/quote'): unlock_quote,
    ('api.example', API + '/token/purchase'): purchase,
    ('api.example', API + '/token/unlock'): unlock,
    ('api.example', API + '/device/token/retrieve/tables'): token_tables,
    ('api.example', API + '/token/free'): free_tokens,
    ('service.example', API + '/token/retrieve'): history('transactions'),
    ('service.example', API + '/credit/retrieve'): history('deposits'),
    ('devicehub.example', API + '/device/info'): device_info,
    ('data-server.example', API + '/ControllerApisPostInfoV2'): post_info,
    ('data-server.example', API + '/ControllerApisPostGPS'): post_gps,
    ('cloud.example', API + '/ControllerApisPostLogReport'): post_log,
    ('timeserver.example', API + '/backend/time'): lambda f: ok(current_time=str(int(time.time()))),
    ('firmware.example', '/firmware/' + fw_name()): firmware_file,
}
ROUTES.update({(h, API + '/ControllerApisCheckVersion'): check_version for h in FW_HOSTS})


class Server(ThreadingHTTPServer):
    daemon_threads = True

    def handle_error(self, request, client_address):
        sys.stderr.write('server: connection error: %r\n' % (sys.exc_info()[1],))


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'

    def setup(self):
        if isinstance(self.request, ssl.SSLSocket):
            self.request.do_handshake()
        super().setup()

    def body(self):
        if 'chunked' in self.headers.get('Transfer-Encoding', ''):
            out = b''
            while True:
                n = int(self.rfile.readline().split(b';')[0], 16)
                out += self.rfile.read(n)
                self.rfile.readline()
                if n == 0:
                    return out
        return self.rfile.read(int(self.headers.get('Content-Length') or 0))

    def fields(self, url, body):
        f = {k: v[0] for k, v in parse_qs(url.query).items()}
        ctype = self.headers.get('Content-Type', '')
        if ctype.startswith('multipart/'):
            msg = BytesParser(policy=HTTP).parsebytes(b'Content-Type: ' + ctype.encode() + b'\r\n\r\n' + body)
            for part in msg.iter_parts():
                data = part.get_payload(decode=True) or b''
                f[part.get_param('name', header='content-disposition')] = (
                    {'name': part.get_filename(), 'data': data} if part.get_filename() else data.decode('utf-8', 'replace'))
        elif body.startswith(b'data_string='):  # the app writes the JSON unencoded after data_string=
            raw = body[12:].decode('utf-8', 'replace')
            try:
                json.loads(raw)
                f['data_string'] = raw
            except ValueError:
                f['data_string'] = unquote_plus(raw)
        else:
            f.update({k: v[0] for k, v in parse_qs(body.decode('utf-8', 'replace'), keep_blank_values=True).items()})
        return f

    def handle_any(self):
        url = urlsplit(self.path)
        host = (self.headers.get('Host') or '').split(':')[0]
        path = url.path.rstrip('/') or '/'
        body = self.body()
        f = self.fields(url, body)
        f['_path'] = path
        if path == '/__state' and self.command == 'GET':
            fn = get_state
        elif path == '/__balance' and self.command == 'POST':
            fn = set_balance
        elif path == '/__error' and self.command == 'POST':
            fn = set_error
        elif path in state.get('errors', []):
            state['errors'].remove(path)
            fn = server_error
        elif host == 'backend.example' and path.startswith('/avatar/') and path.endswith('.png'):
            fn = avatar
        else:
            fn = ROUTES.get((host, path))
        code = 500 if fn is server_error else 200
        try:
            with lock:
                out = fn(f) if fn else None
        except Exception as e:
            code, out = 500, fail('Server error: %r' % e)
        if out is None:
            code, out = 404, fail('Not found: %s%s' % (host, path))
        if isinstance(out, dict):
            out = (json.dumps(out).encode(), 'application/json')
        data, ctype = out
        data = data.encode() if isinstance(data, str) else data
        self.send_response(code)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    do_GET = do_POST = handle_any

    def log_request(self, code='-', size='-'):
        host = self.headers.get('Host', '') if getattr(self, 'headers', None) else ''
        sys.stderr.write('%s %s %s%s %s\n' % ('https' if self.server.server_port == 443 else 'http',
                                              self.command, host, self.path, code))


def main():
    host = os.environ.get('STUBS_HOST', '127.0.0.1')  # the address stubs/hosts names
    servers = []
    for port in (80, 443):
        try:
            s = Server((host, port), Handler)
        except OSError as e:
            sys.exit('server: cannot listen on %s:%d (%s); is another instance running?' % (host, port, e.strerror))
        if port == 443:
            ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
            ctx.load_cert_chain(os.path.join(HERE, 'server.crt'), os.path.join(HERE, 'server.key'))
            s.socket = ctx.wrap_socket(s.socket, server_side=True, do_handshake_on_connect=False)
        servers.append(s)
    threading.Thread(target=servers[1].serve_forever, daemon=True).start()
    sys.stderr.write('server: http on %s:80, https on %s:443\n' % (host, host))
    try:
        servers[0].serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == '__main__':
    main()
