#!/usr/bin/env python3
"""Stand-in for the SenseVoice ASR HTTP service (POST /v1/audio/transcriptions), for tests and the start.

Takes the multipart upload app/speech/SenseVoiceAsrClient.kt sends (file = 16 kHz mono WAV,
response_format, language), hands the WAV to Debian's pocketsphinx (pocketsphinx_continuous) and
answers {"text": "<|en|><|NEUTRAL|><|Speech|>..."} as SenseVoice does. Debian ships only the US-English
pocketsphinx model, so Chinese speech comes back as English words (or empty).

  python3 stubs/asr_server.py [--port 8791]
Prints "asr_server listening on <port>". Listens on 127.0.0.1 only.
"""
import argparse, json, os, subprocess, sys, tempfile
from email.parser import BytesParser
from email.policy import HTTP
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

PATH = "/v1/audio/transcriptions"


def recognize(wav):
    with tempfile.NamedTemporaryFile(suffix=".wav", delete=False) as f:
        f.write(wav)
        name = f.name
    try:
        out = subprocess.run(["pocketsphinx_continuous", "-infile", name, "-logfn", os.devnull],
                             capture_output=True, text=True, timeout=60).stdout
    finally:
        os.unlink(name)
    return " ".join(line.strip() for line in out.splitlines() if line.strip())


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        if self.path.split("?")[0] != PATH:
            return self.send_error(404)
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        head = ("Content-Type: %s\r\n\r\n" % self.headers.get("Content-Type", "")).encode()
        msg = BytesParser(policy=HTTP).parsebytes(head + body)
        parts = {p.get_param("name", header="content-disposition"): p.get_payload(decode=True)
                 for p in msg.iter_parts()} if msg.is_multipart() else {}
        if not parts.get("file"):
            return self.reply(400, {"error": "file is required"})
        text = recognize(parts["file"])
        self.reply(200, {"text": "<|en|><|NEUTRAL|><|Speech|>" + text if text else ""})

    def reply(self, status, obj):
        out = json.dumps(obj, ensure_ascii=False).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(out)))
        self.end_headers()
        self.wfile.write(out)

    def log_message(self, fmt, *args):
        sys.stderr.write("asr_server: " + fmt % args + "\n")


def main():
    ap = argparse.ArgumentParser()
    ap.add_argument("--port", type=int, default=8791)
    a = ap.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", a.port), Handler)
    print("asr_server listening on %d" % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
