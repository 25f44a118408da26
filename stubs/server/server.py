#!/usr/bin/env python3
# Stand-in for the app's backend: a small HTTP server that serves the API that
# network/API.java calls (sessions, routes, stops, arrivals, alerts, chat rooms,
# announcements). Everything is computed from transit.json (beside this script),
# the local clock and state kept in memory; nothing survives a restart.
#
# Usage: python3 server.py PORT    (127.0.0.1 only; PORT 0 = pick a free port)
# Prints "listening on PORT" once it is ready.
#
# Conventions: every error the app should show or
# retry is a 401 with a JSON body; unknown paths are 404; unexpected failures
# (e.g. latitude=abc) are 500. Room names are the first path segment,
# form-encoded (space -> '+', '/' -> '%2F').

import html
import json
import math
import os
import secrets
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote_plus, unquote_plus

HERE = os.path.dirname(os.path.abspath(__file__))
with open(os.path.join(HERE, "transit.json"), encoding="utf-8") as f:
    DATA = json.load(f)

ROUTES = {r["id"]: r for r in DATA["routes"]}
STOPS = {s["name"]: s for s in DATA["stops"]}
SERVING = {name: [r["id"] for r in DATA["routes"] if any(n == name for n, _ in r["stops"])]
           for name in STOPS}
ALERTS = DATA["alerts"]
TYPES = {t["type"]: t for t in DATA["types"]}
ANNS = DATA["announcements"]
ANN_KEYS = ["header", "location", "footer1", "use_date", "footer2"]
STYLE_KEYS = ["header_color", "top_color", "top_data_color", "body_color", "footer1_color",
              "location_color", "footer2_color", "content_header_color", "top_text", "use_top_data"]

SYSTEM_USER = "Transit Chat"
FRESH = 90            # seconds a member counts as present after its last sign of life
NEARBY_MILES = 5.0
AT_STOP_MILES = 0.1

LOCK = threading.Lock()
USERS = {}      # uuid -> {"name": str, "ann": set of "type_subtype" or None (= all)}
SESSIONS = {}   # sid -> {"uuid": str, "got": {room name: set of announcement ids}}
ROOMS = {}      # room name -> {"route": id, "dest": str, "members": {sid: {...}}, "msgs": [...]}
ALL_MSGS = []   # every message of every room, oldest first
NEXT_ID = [1000]


class ApiError(Exception):
    def __init__(self, code, msg):
        super().__init__(msg)
        self.code = code


# ---------------------------------------------------------------- geometry & clock

def miles(lat1, lon1, lat2, lon2):
    p1, p2 = math.radians(lat1), math.radians(lat2)
    dp, dl = p2 - p1, math.radians(lon2 - lon1)
    a = math.sin(dp / 2) ** 2 + math.cos(p1) * math.cos(p2) * math.sin(dl / 2) ** 2
    return 3958.8 * 2 * math.asin(math.sqrt(min(1.0, a)))


def now_minutes():
    t = time.localtime()
    return t.tm_hour * 60 + t.tm_min + t.tm_sec / 60


def hm(s):
    h, m = s.split(":")
    return int(h) * 60 + int(m)


def window(route, day):
    """Service window of the service day starting `day` days from today, in minutes
    from today's midnight: (first departure, last departure, runs all day)."""
    first, last = hm(route["hours"][0]), hm(route["hours"][1])
    if last <= first:
        last += 1440
    return day * 1440 + first, day * 1440 + last, last - first >= 1440


def in_window(t, start, end, full):
    return start <= t and (t < end if full else t <= end)


def running(route, now):
    return any(in_window(now, *window(route, day)) for day in (-1, 0))


def arrivals_at(stop_name, now):
    """Next arrivals (within 60 min, at most 3 per route and direction), grouped by direction label."""
    groups = {}
    for rid in SERVING[stop_name]:
        r = ROUTES[rid]
        stops = r["stops"]
        idx = [n for n, _ in stops].index(stop_name)
        total = stops[-1][1]
        for i, (dest, label) in enumerate(zip(r["destinations"], r["directions"])):
            if idx == (len(stops) - 1 if i == 0 else 0):
                continue  # the direction ends here
            off = stops[idx][1] if i == 0 else total - stops[idx][1]
            waits = []
            for day in (-1, 0, 1):
                start, end, full = window(r, day)
                k = max(0, math.ceil((now - off - start) / r["headway"]))
                while True:
                    dep = start + k * r["headway"]
                    if not in_window(dep, start, end, full) or dep + off >= now + 60:
                        break
                    if dep + off >= now:
                        waits.append(dep + off - now)
                    k += 1
            for w in sorted(waits)[:3]:
                groups.setdefault(label, []).append(
                    (w, {"r": rid, "d": dest, "rd": dest, "t": "Due" if w < 1 else "%d min" % w}))
    return {label: [e for _, e in sorted(lst, key=lambda x: x[0])] for label, lst in groups.items()}


# ---------------------------------------------------------------- helpers

def age_text(seconds):
    s = int(seconds)
    if s < 60:
        return "just now"
    if s < 3600:
        return "%d min ago" % (s // 60)
    if s < 86400:
        return "%d hr ago" % (s // 3600)
    return "%d days ago" % (s // 86400)


def clock_text(t):
    lt = time.localtime(t)
    return "%d:%02d %s" % (lt.tm_hour % 12 or 12, lt.tm_min, "AM" if lt.tm_hour < 12 else "PM")


def parse_ann_types(value):
    items = {x.strip() for x in value.split(",") if x.strip()}
    return items or None


def wants(user, ann):
    return user["ann"] is None or "%s_%s" % (ann["type"], ann["subtype"]) in user["ann"]


def ann_obj(ann, route_id, transit_type, stop, host):
    d = miles(ann["lat"], ann["lon"], stop["lat"], stop["lon"])
    o = {"id": ann["id"], "type": ann["type"], "subtype": ann["subtype"],
         "l": "http://%s/ann/%s" % (host, ann["id"]), "body": ann["body"],
         "route": route_id, "transit_type": transit_type}
    o.update({k: ann[k] for k in ANN_KEYS})
    o["location_from_stop"] = "%.1f mi from %s" % (d, stop["name"])
    return o


def room_name(route, dest):
    return "cta-%s-%s-%s" % (route["type"], route["id"], dest)


def fresh_count(name, now_s):
    room = ROOMS.get(name)
    return sum(1 for m in room["members"].values() if now_s - m["seen"] <= FRESH) if room else 0


def add_message(name, user_name, body):
    msg = {"id": str(NEXT_ID[0]), "u": user_name, "t": time.time(), "body": body, "room": name}
    NEXT_ID[0] += 1
    ROOMS[name]["msgs"].append(msg)
    ALL_MSGS.append(msg)
    return msg


def open_room(segment):
    """Decode the raw room segment, check its route, create the room on first use."""
    name = unquote_plus(segment)
    parts = name.split("-", 3)
    route = ROUTES.get(parts[2]) if len(parts) == 4 else None
    if route is None or parts[1] != route["type"]:
        raise ApiError(401, "unknown room")
    if name not in ROOMS:
        ROOMS[name] = {"route": route["id"], "dest": parts[3], "members": {}, "msgs": []}
        add_message(name, SYSTEM_USER, "Welcome to %s toward %s" % (route["name"], parts[3]))
    return name, ROOMS[name], route


def msg_obj(m, route):
    o = {"id": m["id"], "u": m["u"], "ts": clock_text(m["t"]), "body": m["body"],
         "type": "", "subtype": "", "l": "", "route": route["id"], "transit_type": route["type"]}
    o.update({k: "" for k in ANN_KEYS})
    return o


# ---------------------------------------------------------------- endpoints
# Each takes the request context `c` and returns (status, body) or (status, body, headers);
# a body that is not a str is sent as JSON.

def ep_root(c):
    return 200, {"status": "ok", "api": "1", "routes": len(ROUTES), "stops": len(STOPS)}


def ep_login(c):
    uuid = c.form.get("uuid") or secrets.token_hex(16)
    name = (c.form.get("username") or "").strip()
    # A login names a new user only; later names come from user/setusername.
    user = USERS.setdefault(uuid, {"name": name, "ann": None})
    if c.form.get("ann_types"):
        user["ann"] = parse_ann_types(c.form["ann_types"])
    sid = secrets.token_hex(16)
    SESSIONS[sid] = {"uuid": uuid, "got": {}}
    return 200, {"status": "ok", "username": user["name"], "uuid": uuid}, \
        [("Set-Cookie", "sid=%s; Path=/" % sid)]


def ep_setusername(c):
    name = (c.form.get("username") or "").strip()
    if not name or len(name) > 32:
        raise ApiError(401, "invalid screen name")
    uuid = c.session["uuid"]
    if any(u != uuid and v["name"].lower() == name.lower() for u, v in USERS.items()):
        raise ApiError(401, "screen name taken")
    c.user["name"] = name
    return 200, {"status": "ok"}


def ep_setann(c):
    # a choice of none is kept as none; only a login without ann_types leaves them open
    c.user["ann"] = parse_ann_types(c.form.get("ann_types") or "") or set()
    return 200, {"status": "ok"}


def ep_allroutes(c):
    now, now_s = now_minutes(), time.time()
    rows = []
    for r in DATA["routes"]:
        pops = [fresh_count(room_name(r, d), now_s) for d in r["destinations"]]
        run = running(r, now)
        alerts = ALERTS.get(r["id"], [])
        if not run:
            status = "Not Running"
        elif any(int(a["severity_score"]) > 39 for a in alerts):
            status = "Significant Delays"
        elif alerts:
            status = "Minor Delays"
        else:
            status = "Normal Service"
        rows.append([r["type"], r["id"], r["name"], r["destinations"], r["directions"], pops,
                     [run] * len(r["directions"]), sum(pops), status, r["color"]])
    return 200, rows


def ep_routealerts(c):
    return 200, ALERTS.get(c.q.get("route_name"), [])


def ep_closeststops(c):
    lat, lon = float(c.q.get("latitude")), float(c.q.get("longitude"))
    near = sorted(((miles(lat, lon, s["lat"], s["lon"]), s["name"]) for s in DATA["stops"]))
    near = [(d, STOPS[n]) for d, n in near if d <= NEARBY_MILES][:10]
    if not near:
        return 200, {"s": False}
    return 200, {"s": [{"n": s["name"], "d": "%.2f" % d, "r": SERVING[s["name"]], "t": s["type"]}
                       for d, s in near]}


def ep_routestops(c):
    route = ROUTES.get(c.q.get("route_name"))
    if route is None:
        raise ApiError(401, "unknown route")
    return 200, [{"n": n, "t": STOPS[n]["type"], "r": SERVING[n]} for n, _ in route["stops"]]


def ep_arrivals(c):
    name = c.q.get("stop_name") or ""
    if c.q.get("force_update") == "true":
        name = unquote_plus(name)  # the app encodes this one twice
    stop = STOPS.get(name)
    if stop is None:
        raise ApiError(401, "unknown stop")
    serving = SERVING[name]
    anns = []
    for a in ANNS:
        if name in a.get("stops", []) and wants(c.user, a):
            rid = next((r for r in serving if r in a.get("routes", [])), serving[0])
            anns.append(ann_obj(a, rid, stop["type"], stop, c.host))
    return 200, {"arrivals": arrivals_at(name, now_minutes()), "a": anns}


def ep_recent(c):
    now_s = time.time()
    out = []
    for m in [m for m in ALL_MSGS if m["u"] != SYSTEM_USER][-50:][::-1]:
        route = ROUTES[ROOMS[m["room"]]["route"]]
        out.append({"id": m["id"], "u": m["u"], "ts": age_text(now_s - m["t"]), "body": m["body"],
                    "route": route["id"], "route_type": route["type"], "room": m["room"]})
    return 200, out


def ep_anntypes(c):
    subs = []
    for s in DATA["subtypes"]:
        t = TYPES[s["type"]]
        o = {"type": s["type"], "subtype": s["subtype"], "type_label": t["type_label"],
             "settings_label": s["settings_label"], "showType": s["showType"], "hidden": s["hidden"],
             "cell_background_colors": s.get("cell_background_colors", t["cell_background_colors"])}
        o.update({k: s[k] for k in STYLE_KEYS})
        subs.append(o)
    return 200, {"types": DATA["types"], "subtypes": subs}


def ep_ann_page(c, ann_id):
    ann = next((a for a in ANNS if a["id"] == ann_id), None)
    if ann is None:
        raise ApiError(404, "not found")
    e = lambda k: html.escape(ann[k])
    page = ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>%s</title></head><body>"
            "<h1>%s</h1><p>%s</p><p>%s</p><p>%s</p><p>%s</p><p>%s</p></body></html>\n"
            % (e("header"), e("header"), e("body"), e("location"), e("use_date"), e("footer1"), e("footer2")))
    return 200, page, [("Content-Type", "text/html; charset=utf-8")]


def ep_room(c, segment, action, arg):
    name, room, route = open_room(segment)
    members, sid = room["members"], c.sid
    now_s = time.time()
    if action == "enter":
        members[sid] = {"seen": now_s, "pos": None}
        c.session["got"][name] = set()
        return 200, {"status": "ok"}
    if action == "exit":
        members.pop(sid, None)
        return 200, {"status": "ok"}
    if action == "users":
        names = []
        for s in members:
            n = USERS[SESSIONS[s]["uuid"]]["name"]
            if n not in names:
                names.append(n)
        return 200, [{"u": n} for n in names]
    if action == "last-50":
        return 200, [msg_obj(m, route) for m in room["msgs"][-50:]]
    if sid not in members:
        raise ApiError(401, "not in this room")
    if action == "since":
        try:
            after = int(arg)
        except ValueError:
            after = 0
        new = [msg_obj(m, route) for m in room["msgs"] if int(m["id"]) > after]
        return (200, new) if new else (200, "false", [("Content-Type", "text/plain")])
    if action == "post":
        body = c.form.get("body") or ""
        if not body.strip():
            raise ApiError(401, "empty message")
        members[sid]["seen"] = now_s
        msg = add_message(name, c.user["name"], body)
        return 200, {"status": "ok", "id": msg["id"]}
    # heartbeat
    lat, lon = float(c.form.get("latitude")), float(c.form.get("longitude"))
    members[sid] = {"seen": now_s, "pos": (lat, lon)}
    d, ns = min((miles(lat, lon, STOPS[n]["lat"], STOPS[n]["lon"]), n) for n, _ in route["stops"])
    if not running(route, now_minutes()):
        status = "NOT RUNNING"
    else:
        status = ("At %s" if d <= AT_STOP_MILES else "Near %s") % ns
    out = {"ns": ns, "rider_status": status, "p": fresh_count(name, now_s)}
    got = c.session["got"].setdefault(name, set())
    for a in ANNS:
        if route["id"] in a.get("routes", []) and a["id"] not in got and wants(c.user, a):
            got.add(a["id"])
            out["a"] = [ann_obj(a, route["id"], route["type"], STOPS[ns], c.host)]
            break
    return 200, out


FIXED = {
    ("GET", ""): ep_root, ("POST", "user/login"): ep_login,
    ("POST", "user/setusername"): ep_setusername, ("POST", "user/setann"): ep_setann,
    ("GET", "transit/allroutes"): ep_allroutes, ("GET", "transit/routealerts"): ep_routealerts,
    ("GET", "transit/closeststops"): ep_closeststops, ("GET", "transit/routestops"): ep_routestops,
    ("GET", "transit/arrivals"): ep_arrivals, ("GET", "transit/arrivalsann"): ep_arrivals,
    ("GET", "recentactivity/last-50"): ep_recent, ("GET", "announcementtypes"): ep_anntypes,
}
PUBLIC = {ep_root, ep_login, ep_ann_page}
ROOM_ACTIONS = {("POST", "enter"): "enter", ("POST", "exit"): "exit", ("GET", "users"): "users",
                ("GET", "messages/last-50"): "last-50", ("POST", "messages"): "post",
                ("POST", "heartbeat"): "heartbeat"}


def resolve(method, path):
    """Map a request to (endpoint, extra args), or None for 404."""
    if (method, path) in FIXED:
        return FIXED[(method, path)], ()
    segs = path.split("/")
    if method == "GET" and len(segs) == 2 and segs[0] == "ann":
        return ep_ann_page, (segs[1],)
    if len(segs) < 2 or not segs[0]:
        return None
    rest = "/".join(segs[1:])
    if method == "GET" and rest.startswith("messages/since-") and "/" not in rest[15:]:
        return ep_room, (segs[0], "since", rest[15:])
    if (method, rest) in ROOM_ACTIONS:
        return ep_room, (segs[0], ROOM_ACTIONS[(method, rest)], None)
    return None


class Ctx:
    pass


class Handler(BaseHTTPRequestHandler):
    server_version = "TransitStub/1"

    def log_message(self, *args):
        pass

    def do_GET(self):
        self.serve("GET")

    def do_POST(self):
        self.serve("POST")

    def serve(self, method):
        headers = []
        try:
            raw = b""
            if method == "POST":
                raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
            path, _, query = self.path.partition("?")
            found = resolve(method, path.lstrip("/"))
            if found is None:
                raise ApiError(404, "not found")
            fn, args = found
            c = Ctx()
            c.q = {k: v[0] for k, v in parse_qs(query, keep_blank_values=True).items()}
            c.form = {k: v[0] for k, v in
                      parse_qs(raw.decode("utf-8"), keep_blank_values=True).items()}
            c.host = self.headers.get("Host") or "127.0.0.1:%d" % self.server.server_address[1]
            c.sid = self.cookie("sid")
            with LOCK:
                c.session = SESSIONS.get(c.sid)
                if fn not in PUBLIC:
                    if c.session is None:
                        raise ApiError(401, "no session; log in")
                    c.user = USERS[c.session["uuid"]]
                result = fn(c, *args)
            code, body = result[0], result[1]
            headers = list(result[2]) if len(result) > 2 else []
        except ApiError as e:
            code, body = e.code, {"error": str(e)}
        except Exception as e:  # noqa: BLE001 - any failure is a 500 with a JSON body
            code, body = 500, {"error": "%s: %s" % (type(e).__name__, e)}
        if not isinstance(body, str):
            body = json.dumps(body)
        if not any(k == "Content-Type" for k, _ in headers):
            headers.append(("Content-Type", "application/json; charset=utf-8"))
        data = body.encode("utf-8")
        self.send_response(code)
        for k, v in headers:
            self.send_header(k, v)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def cookie(self, name):
        for part in (self.headers.get("Cookie") or "").split(";"):
            k, _, v = part.strip().partition("=")
            if k == name:
                return v
        return None


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 0
    # the riders' earlier posts in the data file, oldest first
    for post in DATA["posts"]:
        open_room(quote_plus(post["room"]))
        add_message(post["room"], post["u"], post["body"])["t"] -= 60 * post["minutes_ago"]
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    server.daemon_threads = True
    print("listening on %d" % server.server_address[1], flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()


if __name__ == "__main__":
    main()
