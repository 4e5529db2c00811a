#!/usr/bin/env python3
"""Stand-in for the Persa server: a small working replacement, not the real product.

Serves the server contract that the app's ApiClient uses (login, souls and their chat history,
tasks, Telegram connections, dialogs and sending) from memory, seeded from seed.json beside this
file. The chat reply stands in for the language model: it is built from the request, quoting the
user's text and naming the model settings received. Python 3 standard library only.

    python3 stubs/persa_stub.py --port 8080     (--port 0 takes a free port)

The first line printed is the address it listens on; then one line per task and Telegram message
that it stores.
"""
import argparse
import copy
import json
import os
import re
import secrets
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


class PersaState:
    """Everything the stand-in knows, kept in memory for the life of the process."""

    def __init__(self, seed):
        self.lock = threading.Lock()
        self.users = {u["username"]: u for u in seed["users"]}
        self.souls = seed["souls"]
        self.connections = {c["id"]: c for c in copy.deepcopy(seed["telegramConnections"])}
        self.tokens = {}
        self.history = {s["id"]: [] for s in self.souls}
        self.tasks = []
        self.sent = []

    def soul(self, soul_id):
        return next((s for s in self.souls if s["id"] == soul_id), None)


def model_reply(soul, request):
    """The language model's stand-in: an answer made from what the request carried."""
    name = soul["metadata"].get("displayName") or soul["id"]
    return (f'{name}: "{request.get("content", "")}" mesajını aldım. '
            f'(model={request.get("model")}, temperature={request.get("temperature")}, '
            f'maxTokens={request.get("maxTokens")}, topP={request.get("topP")})')


class Handler(BaseHTTPRequestHandler):
    state = None  # set by main()

    def log_message(self, fmt, *args):
        pass  # only stored tasks and messages are printed

    def send_json(self, status, body):
        data = json.dumps(body, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def read_json(self):
        length = int(self.headers.get("Content-Length") or 0)
        try:
            body = json.loads(self.rfile.read(length) or b"{}")
        except ValueError:
            return None
        return body if isinstance(body, dict) else None

    def user(self):
        """The username that the bearer token belongs to, or None."""
        auth = self.headers.get("Authorization", "")
        if not auth.startswith("Bearer "):
            return None
        return self.state.tokens.get(auth[len("Bearer "):])

    def do_GET(self):
        self.route("GET")

    def do_POST(self):
        self.route("POST")

    def route(self, method):
        path = self.path.split("?", 1)[0]
        if method == "POST" and path == "/api/auth/login":
            return self.login()
        for pattern, wanted, handler in ROUTES:
            match = re.fullmatch(pattern, path)
            if match and wanted == method:
                username = self.user()
                if username is None:
                    return self.send_json(401, {"error": "Oturum geçersiz veya süresi dolmuş"})
                with self.state.lock:
                    return handler(self, username, *match.groups())
        self.send_json(404, {"error": f"Bulunamadı: {method} {path}"})

    def login(self):
        body = self.read_json() or {}
        user = self.state.users.get(body.get("username"))
        if user is None or user["password"] != body.get("password"):
            return self.send_json(401, {"error": "Kullanıcı adı veya şifre hatalı"})
        token = secrets.token_hex(16)
        with self.state.lock:
            self.state.tokens[token] = user["username"]
        self.send_json(200, {"token": token, "username": user["username"],
                             "role": user["role"], "displayName": user["displayName"]})

    def souls(self, username):
        self.send_json(200, self.state.souls)

    def messages(self, username, soul_id):
        if self.state.soul(soul_id) is None:
            return self.send_json(404, {"error": f"Ruh bulunamadı: {soul_id}"})
        self.send_json(200, self.state.history[soul_id])

    def send_message(self, username, soul_id):
        soul = self.state.soul(soul_id)
        if soul is None:
            return self.send_json(404, {"error": f"Ruh bulunamadı: {soul_id}"})
        body = self.read_json()
        if body is None or not str(body.get("content", "")).strip():
            return self.send_json(400, {"error": "Mesaj boş olamaz"})
        history = self.state.history[soul_id]
        history.append({"role": body.get("role", "user"), "content": body["content"],
                        "timestamp": body.get("timestamp") or time.strftime("%H:%M")})
        reply = {"role": "assistant", "content": model_reply(soul, body),
                 "timestamp": time.strftime("%H:%M")}
        history.append(reply)
        self.send_json(200, reply)

    def create_task(self, username):
        body = self.read_json() or {}
        title = str(body.get("title") or "").strip()
        if not title:
            return self.send_json(400, {"success": False, "message": "Görev başlığı boş olamaz"})
        soul_id = body.get("assignedSoulId")
        if soul_id is not None and self.state.soul(soul_id) is None:
            return self.send_json(404, {"error": f"Ruh bulunamadı: {soul_id}"})
        task = {"id": len(self.state.tasks) + 1, "title": title,
                "description": body.get("description", ""), "assignedSoulId": soul_id,
                "createdBy": username}
        self.state.tasks.append(task)
        print("TASK " + json.dumps(task, ensure_ascii=False), flush=True)
        self.send_json(200, {"success": True, "message": f"Görev #{task['id']} oluşturuldu: {title}"})

    def connections(self, username):
        self.send_json(200, [{k: v for k, v in c.items() if k != "dialogs"}
                             for c in self.state.connections.values()])

    def dialogs(self, username, conn_id):
        conn = self.state.connections.get(conn_id)
        if conn is None:
            return self.send_json(404, {"error": f"Telegram bağlantısı bulunamadı: {conn_id}"})
        self.send_json(200, conn["dialogs"])

    def telegram_send(self, username, conn_id):
        conn = self.state.connections.get(conn_id)
        if conn is None:
            return self.send_json(404, {"error": f"Telegram bağlantısı bulunamadı: {conn_id}"})
        body = self.read_json() or {}
        dialog = next((d for d in conn["dialogs"] if d["id"] == body.get("chatId")), None)
        if dialog is None:
            return self.send_json(404, {"error": f"Konuşma bulunamadı: {body.get('chatId')}"})
        message = {"connectionId": conn_id, "chatId": dialog["id"], "message": body.get("message", ""),
                   "sentBy": username}
        self.state.sent.append(message)
        dialog["lastMessage"] = message["message"]
        print("TELEGRAM " + json.dumps(message, ensure_ascii=False), flush=True)
        self.send_json(200, {"success": True, "message": f"Mesaj gönderildi: {dialog['name']}"})


ROUTES = [
    (r"/api/souls", "GET", Handler.souls),
    (r"/api/souls/([^/]+)/messages", "GET", Handler.messages),
    (r"/api/souls/([^/]+)/messages", "POST", Handler.send_message),
    (r"/api/tasks", "POST", Handler.create_task),
    (r"/api/telegram/connections", "GET", Handler.connections),
    (r"/api/telegram/connections/([^/]+)/dialogs", "GET", Handler.dialogs),
    (r"/api/telegram/connections/([^/]+)/messages", "POST", Handler.telegram_send),
]


def main():
    parser = argparse.ArgumentParser(description="Stand-in for the Persa server")
    parser.add_argument("--port", type=int, default=8080, help="0 takes a free port")
    parser.add_argument("--seed", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "seed.json"))
    args = parser.parse_args()
    with open(args.seed, encoding="utf-8") as f:
        Handler.state = PersaState(json.load(f))
    server = ThreadingHTTPServer(("localhost", args.port), Handler)
    print(f"Persa stand-in listening on http://localhost:{server.server_address[1]}", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
