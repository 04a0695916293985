#!/usr/bin/env python3
"""Stand-in for the app maker's servers (licence, updates, contact form, remote-support desk) and
for the two Cloudflare endpoints the app calls (cdn-cgi/trace, speed test). Python 3 stdlib only.
One HTTPS server on 127.0.0.1:$VENDOR_PORT (default 443) routes by Host header and path; run.sh
makes the certificate, trust store and hosts file that point the app's host names here.

App-facing routes (request bodies are JSON; error bodies carry the "code" the clients read):
  player-license.example POST /wp-json/gdt-player/v1/activate {license_key, device_hash}
        -> 403 {"active": false, "code": "INVALID_LICENSE"}   (400 INVALID_INPUT if fields bad)
    POST .../trial   {trial_identity, device_hash} -> 403 {"active": false, "code": "TRIAL_EXPIRED"}
    POST .../refresh {token, device_hash}          -> 403 {"active": false, "code": "REVOKED"}
    POST .../usage   {...}                         -> 204 (accepted, ignored)
    This stand-in never issues tokens: they must be signed with the vendor's private key.
  www.cloudflare.com GET /cdn-cgi/trace -> text/plain "key=value" lines: h, ip, ts, visit_scheme,
    uag, http, loc, tls. loc = $VENDOR_TRACE_LOC (default XX = unknown), or set by POST /desk/trace.
  updates.example GET /app-updates.php -> {packageName, versionCode, versionName, minSdk, apkUrl,
    sha256, publishedEpoch, publishedAt} of the highest versionCode among
    $VENDOR_UPDATES_DIR/dalletor-iptv-player-*.apk (default target/vendor/updates). Metadata comes
    from `aapt2 dump badging` when it can read the apk, overridden by an optional sidecar
    <apk>.json {"packageName", "versionCode", "versionName", "minSdk", "publishedEpoch"};
    published time defaults to the file's mtime. No usable apk -> 404 {"code": "NO_UPDATE"}.
    GET /dalletor-iptv-player-*.apk -> the file's bytes.
  service.example POST /contact.php {name, email, message, consent: true, website: ""}
    -> 200 {"accepted": true}, or 400 {"accepted": false, "code": "INVALID_INPUT", "fields": [...]}
  support.example POST /wp-json/player/v1/support/<action>, header X-GDT-Support-Token = secret:
    create {device_hash, app_version} -> {session_id, code, secret, expires_at, state}
    poll   {session_id} -> {session_id, state, expires_at, agent?, command?}
           state: WAITING_AGENT -> (desk connects) WAITING_CONFIRM -> (app confirms) ACTIVE -> CLOSED;
           command = oldest un-acked queued command {"id": n, ...} while ACTIVE
    confirm {session_id, accept: bool} -> {state}   (ACTIVE or CLOSED)
    ack    {session_id, command_id, result: {...}} -> {"ok": true}
    close  {session_id} -> {state: "CLOSED"}
    errors: 400 INVALID_INPUT, 403 FORBIDDEN, 404 SESSION_NOT_FOUND / COMMAND_NOT_FOUND,
            409 INVALID_STATE, 410 SESSION_EXPIRED
  speed.cloudflare.com GET /__down?bytes=N -> N bytes (0..96000000), Content-Length N, identity,
      written at a steady $VENDOR_DOWN_MBPS Mbit/s (default 200), as a real link delivers them.

Desk/control routes for tests: /desk/... on support.example (HTTPS) and on plain HTTP
http://127.0.0.1:$VENDOR_DESK_PORT (default 8765, 0 = off). A session is named by "session_id"
or "code" (body for POST, query for GET):
  GET  /desk/sessions                       -> {"sessions": [summary, ...]}
  POST /desk/connect {code, agent?}         -> summary  (WAITING_AGENT -> WAITING_CONFIRM)
  POST /desk/command {code, command: {...}} -> {"command_id": n}  (queued; id added to command)
  GET  /desk/results?code=C                 -> summary incl. results [{command_id, command,
                                               result, acked_at}], pending, confirmed
  POST /desk/close {code}                   -> summary  (CLOSED)
  GET  /desk/contact                        -> {"messages": [accepted contact forms]}
  GET|POST /desk/trace {loc}                -> {"loc": ...}
  POST /desk/reset                          -> forgets sessions and messages, loc back to default
"""
import glob, hashlib, hmac, json, os, re, secrets, ssl, subprocess, sys, threading, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

ROOT = os.path.abspath(os.path.join(os.path.dirname(__file__), "..", ".."))
VENDOR = os.environ.get("VENDOR_DIR") or os.path.join(ROOT, "target", "vendor")
UPDATES = os.environ.get("VENDOR_UPDATES_DIR") or os.path.join(VENDOR, "updates")
PORT = int(os.environ.get("VENDOR_PORT", "443"))
DESK_PORT = int(os.environ.get("VENDOR_DESK_PORT", "8765"))
DEFAULT_LOC = os.environ.get("VENDOR_TRACE_LOC", "XX")
SESSION_TTL = int(os.environ.get("VENDOR_SUPPORT_TTL", "1800"))
DOWN_RATE = float(os.environ.get("VENDOR_DOWN_MBPS", "200")) * 125_000  # bytes per second
PACKAGE = "com.dalletor.iptv"
APK_NAME = re.compile(r"dalletor-iptv-player-[A-Za-z0-9._-]+\.apk")
HEX64 = re.compile(r"[0-9a-f]{64}")
EMAIL = re.compile(r"[^@\s]+@[^@\s]+\.[^@\s]+")
MAX_BODY = 1 << 20
MAX_DOWN = 96_000_000
LICENSE = "/wp-json/gdt-player/v1/"
SUPPORT = "/wp-json/player/v1/support/"

LOCK = threading.RLock()
STATE = {}


def reset():
    STATE.update(sessions={}, next_session=1, next_command=1, contact=[], loc=DEFAULT_LOC)


reset()


class Reply(Exception):
    def __init__(self, status, body):
        super().__init__(status)
        self.status, self.body = status, body


def fail(status, code, **extra):
    raise Reply(status, dict(code=code, **extra))


def field(data, name, kind=str):
    value = data.get(name)
    if not isinstance(value, kind) or isinstance(value, bool) != (kind is bool) or \
            (kind is str and not value.strip()):
        fail(400, "INVALID_INPUT", field=name)
    return value


# ---------------------------------------------------------------- licence and trace
def licence(action, data):
    if action == "usage":
        return 204, None
    device = data.get("device_hash")
    needs = {"activate": "license_key", "trial": "trial_identity", "refresh": "token"}[action]
    value = data.get(needs)
    if not (isinstance(device, str) and HEX64.fullmatch(device) and isinstance(value, str) and value.strip()) \
            or (action == "trial" and not HEX64.fullmatch(value)):
        return 400, {"active": False, "code": "INVALID_INPUT"}
    code = {"activate": "INVALID_LICENSE", "trial": "TRIAL_EXPIRED", "refresh": "REVOKED"}[action]
    return 403, {"active": False, "code": code}


def trace(h):
    lines = {"h": h.host, "ip": h.client_address[0], "ts": "%.3f" % time.time(), "visit_scheme": "https",
             "uag": h.headers.get("User-Agent", ""), "http": "http/1.1", "loc": STATE["loc"],
             "tls": h.request.version() if isinstance(h.request, ssl.SSLSocket) else "off"}
    return "".join("%s=%s\n" % kv for kv in lines.items()).encode()


# ---------------------------------------------------------------- updates
_sha_cache, _badging_cache = {}, {}


def badging(path, key):
    if key not in _badging_cache:
        meta = {}
        try:
            out = subprocess.run(["aapt2", "dump", "badging", path], capture_output=True, text=True,
                                 timeout=30).stdout
            m = re.search(r"package: name='([^']*)' versionCode='(\d+)' versionName='([^']*)'", out)
            if m:
                meta.update(packageName=m[1], versionCode=int(m[2]), versionName=m[3])
            m = re.search(r"(?:minSdkVersion|sdkVersion):'(\d+)'", out)
            if m:
                meta["minSdk"] = int(m[1])
        except (OSError, subprocess.SubprocessError):
            pass
        _badging_cache[key] = meta
    return dict(_badging_cache[key])


def sha256(path, key):
    if key not in _sha_cache:
        digest = hashlib.sha256()
        with open(path, "rb") as f:
            for chunk in iter(lambda: f.read(1 << 20), b""):
                digest.update(chunk)
        _sha_cache[key] = digest.hexdigest()
    return _sha_cache[key]


def releases():
    found = []
    for path in sorted(glob.glob(os.path.join(UPDATES, "dalletor-iptv-player-*.apk"))):
        name = os.path.basename(path)
        if not APK_NAME.fullmatch(name) or not os.path.isfile(path):
            continue
        st = os.stat(path)
        key = (path, st.st_size, st.st_mtime_ns)
        meta = badging(path, key)
        try:
            if os.path.exists(path + ".json"):
                with open(path + ".json") as f:
                    meta.update(json.load(f))
            record = {"packageName": str(meta["packageName"]), "versionCode": int(meta["versionCode"]),
                      "versionName": str(meta["versionName"])}
            if "minSdk" in meta:
                record["minSdk"] = int(meta["minSdk"])
            published = int(meta.get("publishedEpoch") or st.st_mtime)
        except (KeyError, ValueError, TypeError) as e:
            log("skipping %s: no usable metadata (%r)" % (name, e))
            continue
        record.update(apkUrl="https://updates.example/" + name, sha256=sha256(path, key),
                      publishedEpoch=published,
                      publishedAt=time.strftime("%Y-%m-%dT%H:%M:%SZ", time.gmtime(published)))
        found.append((record["versionCode"], path, record))
    return sorted(found, key=lambda r: r[0])


def latest():
    ours = [r for r in releases() if r[2]["packageName"] == PACKAGE]
    if not ours:
        fail(404, "NO_UPDATE")
    return ours[-1][2]


# ---------------------------------------------------------------- contact
def contact(data):
    bad = [n for n, ok in (
        ("name", isinstance(data.get("name"), str) and 0 < len(data["name"].strip()) <= 200),
        ("email", isinstance(data.get("email"), str) and len(data["email"]) <= 254
         and EMAIL.fullmatch(data["email"].strip()) is not None),
        ("message", isinstance(data.get("message"), str) and 0 < len(data["message"].strip()) <= 20000),
        ("consent", data.get("consent") is True),
        ("website", data.get("website", "") == ""),  # honeypot: people leave it empty
    ) if not ok]
    if bad:
        return 400, {"accepted": False, "code": "INVALID_INPUT", "fields": bad}
    with LOCK:
        STATE["contact"] = (STATE["contact"] + [dict(
            received_at=int(time.time()), **{k: data[k].strip() for k in ("name", "email", "message")})])[-100:]
    return 200, {"accepted": True}


# ---------------------------------------------------------------- support desk
def state_of(s):
    if s["state"] != "CLOSED" and time.time() >= s["expires_at"]:
        return "EXPIRED"
    return s["state"]


def summary(s):
    out = {k: v for k, v in s.items() if k not in ("secret", "queue")}
    out.update(session_id=s["id"], state=state_of(s), pending=list(s["queue"]))
    del out["id"]
    return out


def support(action, data, token):
    with LOCK:
        if action == "create":
            device, version = field(data, "device_hash"), field(data, "app_version")
            if not HEX64.fullmatch(device):
                fail(400, "INVALID_INPUT", field="device_hash")
            sessions = STATE["sessions"]
            open_codes = {s["code"] for s in sessions.values() if state_of(s) not in ("CLOSED", "EXPIRED")}
            code = next(c for c in ("%06d" % secrets.randbelow(10 ** 6) for _ in range(1000)) if c not in open_codes)
            sid = STATE["next_session"]
            STATE["next_session"] += 1
            s = sessions[sid] = dict(id=sid, code=code, secret=secrets.token_urlsafe(32), device_hash=device,
                                     app_version=version, created_at=int(time.time()),
                                     expires_at=int(time.time()) + SESSION_TTL, state="WAITING_AGENT",
                                     queue=[], results=[])
            for old in sorted(sessions)[:-200]:
                sessions.pop(old)
            return 200, {"session_id": sid, "code": code, "secret": s["secret"], "expires_at": s["expires_at"],
                         "state": s["state"]}
        if action not in ("poll", "confirm", "ack", "close"):
            fail(404, "NOT_FOUND")
        sid = field(data, "session_id", int)
        s = STATE["sessions"].get(sid) or fail(404, "SESSION_NOT_FOUND")
        if not hmac.compare_digest(str(token or "").encode(), s["secret"].encode()):
            fail(403, "FORBIDDEN")
        if action == "close":
            if s["state"] != "CLOSED":
                s.update(state="CLOSED", closed_by="app", closed_at=int(time.time()))
            return 200, {"session_id": sid, "state": "CLOSED"}
        if action == "ack":  # results of a command may arrive after the desk closed the session
            cid, result = field(data, "command_id", int), field(data, "result", dict)
            command = next((c for c in s["queue"] if c["id"] == cid), None) or fail(404, "COMMAND_NOT_FOUND")
            s["queue"].remove(command)
            s["results"].append({"command_id": cid, "command": command, "result": result,
                                 "acked_at": int(time.time())})
            return 200, {"ok": True}
        if state_of(s) == "EXPIRED":
            fail(410, "SESSION_EXPIRED")
        if action == "confirm":
            accept = field(data, "accept", bool)
            if s["state"] != "WAITING_CONFIRM":
                fail(409, "INVALID_STATE", state=s["state"])
            s.update(confirmed=accept, state="ACTIVE" if accept else "CLOSED")
            if not accept:
                s.update(closed_by="app", closed_at=int(time.time()))
            return 200, {"session_id": sid, "state": s["state"]}
        out = {"session_id": sid, "state": s["state"], "expires_at": s["expires_at"]}
        if s.get("agent"):
            out["agent"] = s["agent"]
        if s["state"] == "ACTIVE" and s["queue"]:
            out["command"] = s["queue"][0]
        return 200, out


def desk_session(data):
    sessions = STATE["sessions"].values()
    if "session_id" in data:
        hit = [s for s in sessions if str(s["id"]) == str(data["session_id"])]
    elif "code" in data:  # the newest session showing that code
        hit = [s for s in sessions if s["code"] == str(data["code"])]
    else:
        fail(400, "INVALID_INPUT", field="session_id or code")
    return hit[-1] if hit else fail(404, "SESSION_NOT_FOUND")


def desk(method, action, data):
    with LOCK:
        if action == "sessions":
            return 200, {"sessions": [summary(s) for s in STATE["sessions"].values()]}
        if action == "contact":
            return 200, {"messages": STATE["contact"]}
        if action == "reset" and method == "POST":
            reset()
            return 200, {"ok": True}
        if action == "trace":
            if method == "POST":
                STATE["loc"] = field(data, "loc").strip().upper()
            return 200, {"loc": STATE["loc"]}
        if action == "results":
            return 200, summary(desk_session(data))
        if method != "POST" or action not in ("connect", "command", "close"):
            fail(404, "NOT_FOUND")
        s = desk_session(data)
        if action == "close":
            if s["state"] != "CLOSED":
                s.update(state="CLOSED", closed_by="desk", closed_at=int(time.time()))
            return 200, summary(s)
        if state_of(s) in ("CLOSED", "EXPIRED"):
            fail(409, "INVALID_STATE", state=state_of(s))
        if action == "connect":
            if s["state"] != "WAITING_AGENT":
                fail(409, "INVALID_STATE", state=s["state"])
            s["state"] = "WAITING_CONFIRM"
            if data.get("agent"):
                s["agent"] = str(data["agent"])
            return 200, summary(s)
        command = dict(field(data, "command", dict), id=STATE["next_command"])
        STATE["next_command"] += 1
        s["queue"].append(command)
        return 200, {"command_id": command["id"], "session_id": s["id"]}


# ---------------------------------------------------------------- HTTP plumbing
def log(message):
    sys.stderr.write("%s %s\n" % (time.strftime("%H:%M:%S"), message))
    sys.stderr.flush()


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    server_version = "vendor-stand-in"
    timeout = 60
    desk_only = False

    def setup(self):
        super().setup()
        if isinstance(self.request, ssl.SSLSocket):
            self.request.do_handshake()

    def log_message(self, fmt, *args):
        log("%s %s" % (self.headers.get("Host", "-") if hasattr(self, "headers") else "-", fmt % args))

    def do_GET(self):
        self.route("GET")

    def do_POST(self):
        self.route("POST")

    def body(self):
        if "chunked" in self.headers.get("Transfer-Encoding", "").lower():
            raise Reply(411, {"code": "LENGTH_REQUIRED"})
        length = int(self.headers.get("Content-Length") or 0)
        if length > MAX_BODY:
            self.close_connection = True
            raise Reply(413, {"code": "TOO_LARGE"})
        raw = self.rfile.read(length) if length else b""
        if self.command == "GET":
            return {k: v[-1] for k, v in parse_qs(urlsplit(self.path).query).items()}
        try:
            data = json.loads(raw or b"{}")
        except ValueError:
            data = None
        if not isinstance(data, dict):
            raise Reply(400, {"code": "INVALID_INPUT", "active": False, "accepted": False})
        return data

    def send(self, status, body, ctype="application/json", headers=()):
        if isinstance(body, (dict, list)):
            body = json.dumps(body).encode()
        body = body or b""
        self.send_response(status)
        if status != 204:
            self.send_header("Content-Type", ctype)
            self.send_header("Content-Length", str(len(body)))
        self.send_header("Cache-Control", "no-store")
        for k, v in headers:
            self.send_header(k, v)
        self.end_headers()
        self.wfile.write(body)

    def route(self, method):
        url = urlsplit(self.path)
        path = url.path
        self.host = (self.headers.get("Host") or "").rsplit(":", 1)[0].lower()
        if self.desk_only:
            self.host = "support.example"
        try:
            data = self.body()
            host, key = self.host, (method, path)
            if self.desk_only and not path.startswith("/desk/"):
                fail(404, "NOT_FOUND")
            if host == "player-license.example" and method == "POST" and path.startswith(LICENSE) \
                    and path[len(LICENSE):] in ("activate", "trial", "refresh", "usage"):
                return self.send(*licence(path[len(LICENSE):], data))
            if host == "www.cloudflare.com" and key == ("GET", "/cdn-cgi/trace"):
                return self.send(200, trace(self), "text/plain; charset=utf-8")
            if host == "updates.example" and key == ("GET", "/app-updates.php"):
                return self.send(200, latest())
            if host == "updates.example" and method == "GET" and APK_NAME.fullmatch(path[1:]):
                return self.apk(os.path.join(UPDATES, path[1:]))
            if host == "service.example" and key == ("POST", "/contact.php"):
                return self.send(*contact(data))
            if host == "support.example" and method == "POST" and path.startswith(SUPPORT):
                return self.send(*support(path[len(SUPPORT):], data, self.headers.get("X-GDT-Support-Token")))
            if host == "support.example" and path.startswith("/desk/"):
                return self.send(*desk(method, path[len("/desk/"):], data))
            if host == "speed.cloudflare.com" and key == ("GET", "/__down"):
                return self.down(data.get("bytes", ""))
            fail(404, "NOT_FOUND", host=host, path=path)
        except Reply as r:
            self.send(r.status, r.body)

    def apk(self, path):
        if not os.path.isfile(path):
            fail(404, "NOT_FOUND")
        size = os.path.getsize(path)
        self.send_response(200)
        self.send_header("Content-Type", "application/vnd.android.package-archive")
        self.send_header("Content-Length", str(size))
        self.end_headers()
        with open(path, "rb") as f:
            for chunk in iter(lambda: f.read(1 << 16), b""):
                self.wfile.write(chunk)

    def down(self, count):
        if not re.fullmatch(r"\d{1,9}", count) or int(count) > MAX_DOWN:
            fail(400, "INVALID_INPUT", field="bytes", max=MAX_DOWN)
        left = int(count)
        self.send_response(200)
        self.send_header("Content-Type", "application/octet-stream")
        self.send_header("Content-Length", str(left))
        self.send_header("Cache-Control", "no-store")
        self.end_headers()
        block = b"0" * (1 << 16)
        started, sent = time.monotonic(), 0
        while left > 0:
            size = min(left, len(block))
            self.wfile.write(block[:size])
            sent += size
            left -= size
            # Paced: no faster than DOWN_RATE since the first byte.
            time.sleep(max(0.0, sent / DOWN_RATE - (time.monotonic() - started)))


class DeskHandler(Handler):
    desk_only = True


class Server(ThreadingHTTPServer):
    daemon_threads = True
    context = None

    def get_request(self):
        sock, addr = super().get_request()
        if self.context:  # the handshake runs in the handler's thread (Handler.setup)
            sock = self.context.wrap_socket(sock, server_side=True, do_handshake_on_connect=False)
        return sock, addr

    def handle_error(self, request, client_address):
        log("connection from %s ended: %s" % (client_address[0], sys.exc_info()[1]))


def main():
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(os.path.join(VENDOR, "server-chain.pem"), os.path.join(VENDOR, "server.key"))
    httpd = Server(("127.0.0.1", PORT), Handler)
    httpd.context = context
    if DESK_PORT:
        try:
            desk_server = Server(("127.0.0.1", DESK_PORT), DeskHandler)
            threading.Thread(target=desk_server.serve_forever, daemon=True).start()
        except OSError as e:
            log("desk port %d unavailable (%s); use https://support.example/desk/ instead" % (DESK_PORT, e))
    log("serving https on 127.0.0.1:%d, desk http on 127.0.0.1:%d, updates from %s" % (PORT, DESK_PORT, UPDATES))
    httpd.serve_forever()


if __name__ == "__main__":
    main()
