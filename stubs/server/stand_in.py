#!/usr/bin/env python3
"""Stand-in for the servers that the app calls and can't have here; it answers from its data.

- http://ip-api.com/json: the country of the caller's address, from data/countries.tsv
- https://www.vendor.example/android/app/config.json: the app config, data/app-config.json
- https://www.vendor.example/api/: the backend: grids/{type}?orientation=, channels/{id}, configs
- https://www.vendor.example/media/{stream}/live.m3u8: a live HLS stream of silent MP3 segments
- https://www.vendor.example/images/{rrggbb}.png: a logo or ad picture, one solid colour
- https://www.vendor.example/token/?url=: a fresh token for the stream url, as plain text

Each request is logged on stdout. The data is read at every request, so changing a file changes
the answers. A JVM points the hosts at this machine with -Djdk.net.hosts.file=stubs/server/hosts
and trusts the generated certificate with the trust store it writes (see README).
"""
import argparse
import http.server
import ipaddress
import json
import os
import secrets
import ssl
import struct
import subprocess
import sys
import threading
import time
import zlib
from urllib.parse import parse_qs, urlparse

HOST = "www.vendor.example"
STORE_PASSWORD = "stand-in"
# One MPEG-1 Layer III frame of silence: 128 kbit/s, 44.1 kHz, mono, no side info or data.
MP3_FRAME = bytes([0xFF, 0xFB, 0x90, 0xC4]) + bytes(417 - 4)
FRAMES_PER_SEGMENT = 75
SEGMENT_SECONDS = FRAMES_PER_SEGMENT * 1152 / 44100
LIVE_WINDOW = 3


def read_json(data, name):
    path = os.path.join(data, name)
    if not os.path.exists(path):
        return None
    with open(path, encoding="utf-8") as f:
        return json.load(f)


def country_of(data, address):
    with open(os.path.join(data, "countries.tsv"), encoding="utf-8") as f:
        for line in f:
            if line.strip() and not line.startswith("#"):
                network, code = line.split()
                if ipaddress.ip_address(address) in ipaddress.ip_network(network):
                    return code
    return None


def channel_json(channel, with_ads):
    keys = ["id", "name", "description", "url", "logo", "background"] + (["ads"] if with_ads else [])
    return {k: channel[k] for k in keys if k in channel}


def grid(data, kind, orientation):
    grids = read_json(data, "grids.json") or {}
    if kind not in grids or orientation not in grids[kind]["columns"]:
        return None
    channels = {c["id"]: c for c in read_json(data, "channels.json")}
    tiles = []
    for tile in grids[kind]["tiles"]:
        tile = dict(tile)
        if "channel" in tile:
            tile["channel"] = channel_json(channels[tile["channel"]], False)
        tiles.append(tile)
    return {"columns": grids[kind]["columns"][orientation], "tiles": tiles}


def streams(data):
    return {urlparse(c["url"]).path.split("/")[2] for c in read_json(data, "channels.json")}


def playlist(now):
    last = int(now / SEGMENT_SECONDS)
    first = max(0, last - LIVE_WINDOW + 1)
    lines = ["#EXTM3U", "#EXT-X-VERSION:3", "#EXT-X-TARGETDURATION:%d" % (SEGMENT_SECONDS + 1),
             "#EXT-X-MEDIA-SEQUENCE:%d" % first]
    for sequence in range(first, last + 1):
        lines += ["#EXTINF:%.3f," % SEGMENT_SECONDS, "%d.mp3" % sequence]
    return "\n".join(lines) + "\n"


def png(rgb, size=64):
    row = b"\x00" + bytes(rgb) * size
    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * size)) + chunk(b"IEND", b""))


def make_handler(data):
    class Handler(http.server.BaseHTTPRequestHandler):
        protocol_version = "HTTP/1.1"

        def log_message(self, fmt, *args):
            print("%s %s" % (self.headers.get("Host", "-"), fmt % args), flush=True)

        def send(self, status, body, content_type="application/json"):
            if not isinstance(body, bytes):
                body = (body if isinstance(body, str) else json.dumps(body)).encode("utf-8")
            self.send_response(status)
            self.send_header("Content-Type", content_type)
            self.send_header("Content-Length", str(len(body)))
            self.end_headers()
            self.wfile.write(body)

        def do_GET(self):
            url = urlparse(self.path)
            parts = [p for p in url.path.split("/") if p]
            query = parse_qs(url.query)
            host = self.headers.get("Host", "").split(":")[0]
            answer = None
            if host == "ip-api.com" and parts == ["json"]:
                code = country_of(data, self.client_address[0])
                answer = {"status": "success", "countryCode": code} if code else {"status": "fail"}
            elif host == HOST and parts == ["android", "app", "config.json"]:
                answer = read_json(data, "app-config.json")
            elif host == HOST and parts[:1] == ["api"]:
                answer = self.backend(parts[1:], query)
            elif host == HOST and len(parts) == 3 and parts[0] == "media" and parts[1] in streams(data):
                if parts[2] == "live.m3u8":
                    return self.send(200, playlist(time.time()), "application/vnd.apple.mpegurl")
                if parts[2].endswith(".mp3") and parts[2][:-4].isdigit():
                    return self.send(200, MP3_FRAME * FRAMES_PER_SEGMENT, "audio/mpeg")
            elif host == HOST and len(parts) == 2 and parts[0] == "images" and len(parts[1]) == 10:
                try:
                    return self.send(200, png(bytes.fromhex(parts[1][:6])), "image/png")
                except ValueError:
                    pass
            elif host == HOST and parts == ["token"] and query.get("url"):
                token = secrets.token_hex(16)
                print("token %s for %s" % (token, query["url"][0]), flush=True)
                return self.send(200, token, "text/plain")
            if answer is None:
                return self.send(404, {"error": "not found"})
            self.send(200, answer)

        def backend(self, parts, query):
            if len(parts) == 2 and parts[0] == "grids" and query.get("orientation"):
                return grid(data, parts[1], query["orientation"][0])
            if len(parts) == 2 and parts[0] == "channels" and parts[1].isdigit():
                found = [c for c in read_json(data, "channels.json") if c["id"] == int(parts[1])]
                return channel_json(found[0], True) if found else None
            if parts == ["configs"]:
                return read_json(data, "configs.json")
            return None

    return Handler


def certificate(state):
    """A self-signed certificate for the stand-in's hosts, and a trust store that holds it."""
    os.makedirs(state, exist_ok=True)
    key, cert, store = (os.path.join(state, n) for n in ("key.pem", "cert.pem", "truststore.p12"))
    if not os.path.exists(store):
        subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "3650",
                        "-keyout", key, "-out", cert, "-subj", "/CN=" + HOST,
                        "-addext", "subjectAltName=DNS:%s,DNS:localhost" % HOST],
                       check=True, capture_output=True)
        subprocess.run(["keytool", "-importcert", "-noprompt", "-alias", "stand-in", "-file", cert,
                        "-keystore", store, "-storetype", "PKCS12", "-storepass", STORE_PASSWORD],
                       check=True, capture_output=True)
    return key, cert


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--data", default=os.path.join(here, "data"))
    parser.add_argument("--state", default="target/stand-in", help="where the certificate goes")
    args = parser.parse_args()
    key, cert = certificate(args.state)
    handler = make_handler(os.path.abspath(args.data))
    plain = http.server.ThreadingHTTPServer(("127.0.0.1", 80), handler)
    secure = http.server.ThreadingHTTPServer(("127.0.0.1", 443), handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    secure.socket = context.wrap_socket(secure.socket, server_side=True, do_handshake_on_connect=False)
    threading.Thread(target=plain.serve_forever, daemon=True).start()
    print("stand-in ready", flush=True)
    secure.serve_forever()


if __name__ == "__main__":
    sys.exit(main())
