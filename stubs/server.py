#!/usr/bin/env python3
"""Stand-in (stub) de los tres servidores que ReycomTV usa y que aquí no se pueden tener, en un solo puerto:
- servidor de TV en vivo: player_api.php (login, get_live_streams, get_short_epg) y /live/<user>/<pass>/<id>.ts;
- backend de telemetría: POST /checkin (JSON) y POST /log (líneas de texto), que imprime;
- sitio de actualizaciones: compatible.json y el APK que nombra.
Uso: python3 stubs/server.py [--port 28461] [--version-code 63]
"""
import argparse, base64, io, json, time, zipfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

USERS = {"demo": "demo"}
CHANNELS = {1: "Noticias 24", 2: "Deportes", 3: "Cine Clásico", 4: "Infantil"}
PROGRAMAS = ["Informativo", "Magazine", "Película", "Documental", "Música en vivo"]
BLOQUE = 1800  # cada programa dura media hora


def b64(s):
    return base64.b64encode(s.encode()).decode()


def epg(sid, limit):
    inicio = int(time.time()) // BLOQUE * BLOQUE
    out = []
    for k in range(limit):
        a = inicio + k * BLOQUE
        titulo = PROGRAMAS[(a // BLOQUE + sid) % len(PROGRAMAS)]
        out.append({"title": b64(titulo), "description": b64(f"{titulo} en {CHANNELS[sid]}"),
                    "start_timestamp": str(a), "stop_timestamp": str(a + BLOQUE)})
    return {"epg_listings": out}


def crc32_mpeg(data):
    crc = 0xFFFFFFFF
    for b in data:
        crc ^= b << 24
        for _ in range(8):
            crc = (crc << 1) ^ 0x04C11DB7 if crc & 0x80000000 else crc << 1
    return (crc & 0xFFFFFFFF).to_bytes(4, "big")


def psi(pid, table):
    # Un paquete TS con una tabla PSI (sección + CRC), relleno con 0xFF.
    sec = table + crc32_mpeg(table)
    return (bytes([0x47, 0x40 | pid >> 8, pid & 0xFF, 0x10, 0]) + sec).ljust(188, b"\xff")


def ts(sid):
    # MPEG-TS mínimo: PAT -> programa sid en el PID 0x100, PMT sin pistas, y paquetes nulos.
    pat = psi(0, bytes([0x00, 0xB0, 13, 0, 1, 0xC1, 0, 0]) + sid.to_bytes(2, "big") + bytes([0xE1, 0x00]))
    pmt = psi(0x100, bytes([0x02, 0xB0, 13]) + sid.to_bytes(2, "big") + bytes([0xC1, 0, 0, 0xFF, 0xFF, 0xF0, 0]))
    return (pat + pmt + bytes([0x47, 0x1F, 0xFF, 0x10]) + bytes(184)) * 32


class Handler(BaseHTTPRequestHandler):
    def answer(self, code, body, ctype="application/json"):
        if not isinstance(body, bytes):
            body = json.dumps(body).encode()
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        u = urlparse(self.path)
        q = {k: v[0] for k, v in parse_qs(u.query).items()}
        parts = u.path.strip("/").split("/")
        if u.path == "/player_api.php":
            if USERS.get(q.get("username")) != q.get("password"):
                return self.answer(200, {"user_info": {"auth": 0, "status": "Disabled"}})
            if q.get("action") == "get_live_streams":
                return self.answer(200, [{"stream_id": i, "name": n, "stream_icon": ""} for i, n in CHANNELS.items()])
            if q.get("action") == "get_short_epg":
                sid = int(q.get("stream_id", 0))
                return self.answer(200, epg(sid, int(q.get("limit", 2))) if sid in CHANNELS else {"epg_listings": []})
            return self.answer(200, {"user_info": {"auth": 1, "status": "Active", "username": q["username"]}})
        if len(parts) == 4 and parts[0] == "live" and parts[3].endswith(".ts"):
            sid = parts[3][:-3]
            if USERS.get(parts[1]) == parts[2] and sid.isdigit() and int(sid) in CHANNELS:
                return self.answer(200, ts(int(sid)), "video/mp2t")
            return self.answer(404, b"no existe", "text/plain")
        base = f"http://{self.headers['Host']}"
        if u.path == "/compatible.json":
            return self.answer(200, {"versionCode": ARGS.version_code, "versionName": f"{ARGS.version_code}-stub",
                                     "url": f"{base}/compatible.apk", "notes": "Versión del stand-in"})
        if u.path == "/compatible.apk":
            buf = io.BytesIO()
            with zipfile.ZipFile(buf, "w") as z:
                z.writestr("stub.txt", f"APK del stand-in, versionCode {ARGS.version_code}\n")
            return self.answer(200, buf.getvalue(), "application/vnd.android.package-archive")
        self.answer(404, b"no existe", "text/plain")

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0))).decode("utf-8", "replace")
        if self.path in ("/checkin", "/log"):
            print(f"{self.path}: {body.rstrip()}", flush=True)
            return self.answer(200, b"ok", "text/plain")
        self.answer(404, b"no existe", "text/plain")

    def log_message(self, fmt, *args):
        print("GET/POST", fmt % args, flush=True)


if __name__ == "__main__":
    p = argparse.ArgumentParser()
    p.add_argument("--port", type=int, default=28461)
    p.add_argument("--version-code", type=int, default=63)
    ARGS = p.parse_args()
    print(f"stand-in en http://127.0.0.1:{ARGS.port}", flush=True)
    ThreadingHTTPServer(("127.0.0.1", ARGS.port), Handler).serve_forever()
