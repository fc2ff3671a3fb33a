# Stand-in for the app's servers: ad-network rules (rules.json), country by caller address, attribution reports (printed).
import json, sys
from http.server import BaseHTTPRequestHandler, HTTPServer
from pathlib import Path

countries = {'127.0.0.1': 'DE'}


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        path, _, query = self.path.partition('?')
        country = countries.get(self.client_address[0])
        if path == '/rules.json':
            body = Path(__file__).with_name('rules.json').read_text()
        elif path == '/country' and country and query.startswith('key='):
            body = json.dumps({'countryCode': country})
        elif path == '/attribution':
            body = query
            print(query, flush=True)
        else:
            return self.send_error(404)
        self.send_response(200)
        self.end_headers()
        self.wfile.write(body.encode())


server = HTTPServer(('127.0.0.1', 8765), Handler)
print('Serving on 127.0.0.1:8765', file=sys.stderr)
server.serve_forever()
