#!/usr/bin/env python3
"""Stand-in for the ads vendor, the sign-in portal and the AI model API, for local runs only.
It is no part of the program. Start: python3 stubs/stub_server.py [--port 18080] [--api-key stub-key]
"""
import argparse
import json
import secrets
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

DEMO_USER = {"user_id": 10001, "nickname": "演示用户"}
logins = {}  # client_nonce -> token, set when the login page is opened
live = {}  # token -> user


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        path, query = self.split()
        nonce = query.get("client_nonce", "")
        if path != "/login" or not nonce:
            return self.send(404, {"code": 0, "msg": "not found"})
        token = secrets.token_hex(16)
        logins[nonce], live[token] = token, DEMO_USER
        self.send(200, "<html><body><p>已以演示用户登录，可关闭此页。</p></body></html>", "text/html")

    def do_POST(self):
        path, query = self.split()
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode()
        if path == "/v1/chat/completions":
            return self.chat(raw)
        form = {k: v[0] for k, v in parse_qs(raw).items()}
        base = "http://127.0.0.1:%d" % self.server.server_address[1]
        if path == "/soft_desktop/get_adv":
            pos, soft = form.get("adv_position", ""), form.get("soft_number", "")
            ads = [{"id": i, "adv_position": pos, "soft_number": soft, "title": "%s 广告 %d（%s）" % (pos, i, soft)}
                   for i in (1, 2)]
            return self.ok(ads)
        if path in ("/soft_desktop/get_custom_url", "/soft_desktop/get_feedback_url"):
            return self.ok({"url": base + ("/custom" if "custom" in path else "/feedback")})
        if path == "/soft_desktop/get_web_login_url":
            return self.ok({"login_url": base + "/login"})
        if path == "/user/desktop_get_token":
            token = logins.get(query.get("client_nonce", ""))
            if token in live:
                return self.ok({"token": token})
            return self.send(200, {"code": 0, "msg": "waiting for login"})
        if path in ("/user/check_login", "/soft_desktop/get_user_info"):
            user = live.get(form.get("token") if path == "/user/check_login" else self.headers.get("token"))
            return self.ok({"user_info": user}) if user else self.send(200, {"code": 0, "msg": "token invalid"})
        if path == "/logout":
            if live.pop(self.headers.get("token") or "", None):
                return self.ok({})
            return self.send(200, {"code": 0, "msg": "token invalid"})
        if path == "/soft_desktop/check_get_auth_code":
            return self.ok({"is_need_auth_code": 1, "auth_code_url": base + "/auth-code"})
        if path == "/soft_desktop/check_auth_code_valid":
            return self.ok({"auth_code_status": 0})
        self.send(404, {"code": 0, "msg": "not found"})

    def chat(self, raw):
        if self.headers.get("Authorization") != "Bearer " + self.server.api_key:
            return self.send(401, {"error": {"message": "Invalid API key"}})
        req = json.loads(raw or "{}")
        msgs = req.get("messages") or []

        def text(role):
            return next((m.get("content") or "" for m in reversed(msgs) if m.get("role") == role), "")
        user, template = text("user"), None
        if (req.get("response_format") or {}).get("type") == "json_object":
            template = first_object(text("system"))
        if template is None:
            content = user
        else:
            lines = [l.strip()[:60] for l in user.splitlines() if l.strip()] or [""]
            content = json.dumps(fill(template, lines, [0]), ensure_ascii=False)
        prompt = sum(len(m.get("content") or "") for m in msgs) // 4 + 1
        done = len(content) // 4 + 1
        self.send(200, {"object": "chat.completion", "model": req.get("model"),
                        "choices": [{"index": 0, "message": {"role": "assistant", "content": content},
                                     "finish_reason": "stop"}],
                        "usage": {"prompt_tokens": prompt, "completion_tokens": done, "total_tokens": prompt + done}})

    def split(self):
        url = urlsplit(self.path)
        return url.path, {k: v[0] for k, v in parse_qs(url.query).items()}

    def ok(self, data):
        self.send(200, {"code": 1, "msg": "success", "data": data})

    def send(self, status, body, kind="application/json"):
        data = (body if isinstance(body, str) else json.dumps(body, ensure_ascii=False)).encode()
        self.send_response(status)
        self.send_header("Content-Type", kind + "; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


def first_object(text):
    """The first JSON object written in the text, or None."""
    decoder = json.JSONDecoder()
    for i, ch in enumerate(text):
        if ch == "{":
            try:
                value = decoder.raw_decode(text, i)[0]
            except ValueError:
                continue
            if isinstance(value, dict):
                return value
    return None


def fill(value, lines, at):
    """Every string becomes the next user line (cycling); numbers and booleans stay."""
    if isinstance(value, dict):
        return {k: fill(v, lines, at) for k, v in value.items()}
    if isinstance(value, list):
        return [fill(v, lines, at) for v in value]
    if isinstance(value, str):
        at[0] += 1
        return lines[(at[0] - 1) % len(lines)]
    return value


if __name__ == "__main__":
    args = argparse.ArgumentParser()
    args.add_argument("--port", type=int, default=18080)
    args.add_argument("--api-key", default="stub-key")
    opts = args.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", opts.port), Handler)
    server.api_key = opts.api_key
    print("stub server on http://127.0.0.1:%d" % opts.port, flush=True)
    server.serve_forever()
