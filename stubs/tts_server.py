#!/usr/bin/env python3
"""Stand-in for the Doubao V3 TTS endpoint (POST /api/v3/tts/unidirectional/sse), for tests and the start.

It hands req_params.text to Debian's espeak-ng and streams the audio back the way app/chat/TtsStreamClient.kt
reads it: SSE events whose data is {"code":0,"data":"<base64 chunk>"}, closed by {"code":20000000}.
The audio is WAV (espeak-ng writes no MP3; Android's MediaPlayer plays both). A request without
X-Api-Key gets HTTP 401, an empty text code 40402003, as a bad request would.

  python3 stubs/tts_server.py [--port 8790] [--cert cert.pem --key key.pem]
Prints "tts_server listening on <port>". Listens on 127.0.0.1 only.
"""
import argparse, base64, json, ssl, subprocess, sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

PATH = "/api/v3/tts/unidirectional/sse"
CHUNK = 8192


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.0"  # the stream ends when the connection closes

    def do_POST(self):
        if self.path.split("?")[0] != PATH:
            return self.send_error(404)
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        if not self.headers.get("X-Api-Key", "").strip():
            return self.plain(401, {"code": 45000010, "message": "missing X-Api-Key"})
        try:
            params = json.loads(body or b"{}").get("req_params", {})
        except ValueError:
            return self.plain(400, {"code": 40000000, "message": "bad json"})
        text = str(params.get("text", ""))
        self.send_response(200)
        self.send_header("Content-Type", "text/event-stream")
        self.end_headers()
        if not text.strip():
            return self.event({"code": 40402003, "message": "empty text"})
        voice = "cmn" if any("\u4e00" <= c <= "\u9fff" for c in text) else "en"
        audio = subprocess.run(["espeak-ng", "-v", voice, "--stdout", text], capture_output=True, check=True).stdout
        for i in range(0, len(audio), CHUNK):
            self.event({"code": 0, "message": "", "data": base64.b64encode(audio[i:i + CHUNK]).decode()})
        self.event({"code": 20000000, "message": "OK", "data": None})

    def event(self, obj):
        self.wfile.write(b"event: 352\ndata: " + json.dumps(obj).encode() + b"\n\n")
        self.wfile.flush()

    def plain(self, status, obj):
        out = json.dumps(obj).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(out)))
        self.end_headers()
        self.wfile.write(out)

    def log_message(self, fmt, *args):
        sys.stderr.write("tts_server: " + fmt % args + "\n")


def main():
    ap = argparse.ArgumentParser()
    ap.add_argument("--port", type=int, default=8790)
    ap.add_argument("--cert")
    ap.add_argument("--key")
    a = ap.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", a.port), Handler)
    if a.cert:
        ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
        ctx.load_cert_chain(a.cert, a.key)
        server.socket = ctx.wrap_socket(server.socket, server_side=True)
    print("tts_server listening on %d" % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
