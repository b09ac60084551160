#!/usr/bin/env python3
"""Stand-in for the steps backend, which can't be had here: serves the one call that
StepCounterService makes, POST /api/userwalkpurchaseplan/update-steps, on a loopback port.

    python3 stubs/steps_backend.py PORT PLAN_ID [PLAN_ID ...]

Each plan it is started with keeps a running step total; a post adds its stepCount and is
answered with {"data":{"currentStepCount": <total>}}. A plan it was not started with gets 404,
as the backend answers for a plan that no longer exists.
"""
import json
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer

UPDATE_PATH = "/api/userwalkpurchaseplan/update-steps"
totals = {plan: 0 for plan in sys.argv[2:]}


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        headers = {name: self.headers.get(name) for name in ("userid", "token", "appversion", "devicetype")}
        print(f"POST {self.path} headers={headers} body={body}", flush=True)
        plan = body.get("purchaseId")
        if self.path != UPDATE_PATH or plan not in totals:
            self.answer(404, {"message": "plan not found"})
            return
        totals[plan] += int(body.get("stepCount", 0))
        print(f"  user {body.get('userId')} plan {plan}: total {totals[plan]}", flush=True)
        self.answer(200, {"data": {"currentStepCount": totals[plan]}})

    def answer(self, code, payload):
        data = json.dumps(payload).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    print(f"steps backend stand-in on 127.0.0.1:{sys.argv[1]}, plans {list(totals)}", flush=True)
    HTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
