#!/usr/bin/env python3
"""Stand-in for the bundled tracks' host and their Shoutcast server, on localhost:8000.

It serves the track files in stubs/www, plays them one after another as the station's stream at
/stream, and answers /7.html as a Shoutcast server does: current listeners, stream status, peak,
max and unique listeners, bitrate and the title of the song on air, read from its ID3v1 tag.
Run: python3 stubs/server.py
"""
import http.server
import os
import threading
import time

WWW = os.path.join(os.path.dirname(os.path.abspath(__file__)), 'www')
TRACKS = sorted(name for name in os.listdir(WWW) if name.endswith('.mp3'))
BITRATE = 128
BYTES_PER_SECOND = BITRATE * 1000 // 8
MAX_LISTENERS = 32
START = time.time()

lock = threading.Lock()
listeners = set()
addresses = set()
peak = 0


def read(name):
    with open(os.path.join(WWW, name), 'rb') as f:
        return f.read()


def title(name):
    tag = read(name)[-128:]
    return tag[3:33].rstrip(b'\0 ').decode('latin-1') if tag[:3] == b'TAG' else name


def on_air():
    """The track the station plays now, each for as long as its bytes last at the bitrate."""
    lengths = [len(read(name)) / BYTES_PER_SECOND for name in TRACKS]
    t = (time.time() - START) % sum(lengths)
    for name, length in zip(TRACKS, lengths):
        if t < length:
            return name
        t -= length
    return TRACKS[-1]


class Handler(http.server.SimpleHTTPRequestHandler):

    def __init__(self, *args, **kwargs):
        super().__init__(*args, directory=WWW, **kwargs)

    def log_message(self, *args):
        pass

    def do_GET(self):
        if self.path == '/7.html':
            with lock:
                values = [len(listeners), 1, peak, MAX_LISTENERS, len(addresses), BITRATE, title(on_air())]
            self.answer('text/html', ('<html><body>%s</body></html>' % ','.join(map(str, values))).encode('latin-1'))
        elif self.path == '/stream':
            self.stream()
        else:
            super().do_GET()

    def answer(self, content_type, body):
        self.send_response(200)
        self.send_header('Content-Type', content_type)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def stream(self):
        global peak
        listener = object()
        with lock:
            listeners.add(listener)
            addresses.add(self.client_address[0])
            peak = max(peak, len(listeners))
        try:
            self.send_response(200)
            self.send_header('Content-Type', 'audio/mpeg')
            self.send_header('icy-br', str(BITRATE))
            self.end_headers()
            while True:
                data = read(on_air())
                for i in range(0, len(data), BYTES_PER_SECOND):
                    self.wfile.write(data[i:i + BYTES_PER_SECOND])
                    time.sleep(min(1.0, (len(data) - i) / BYTES_PER_SECOND))
        except (BrokenPipeError, ConnectionResetError):
            pass
        finally:
            with lock:
                listeners.discard(listener)


if __name__ == '__main__':
    http.server.ThreadingHTTPServer(('localhost', 8000), Handler).serve_forever()
