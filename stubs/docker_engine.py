#!/usr/bin/env python3
"""Stand-in for the Docker Engine's HTTP API, for running and testing DockerProbe where no Docker daemon runs.

Usage: python3 stubs/docker_engine.py STATE.json PORT
Listens on 127.0.0.1:PORT and answers the read-only calls the probe makes, computed from the engine state in
STATE.json (Info and the inspect objects of Containers, Images, Volumes and Networks)."""
import json, re, sys
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit, parse_qs, unquote

with open(sys.argv[1]) as f:
    STATE = json.load(f)


def epoch(timestamp):
    return int(datetime.strptime(timestamp[:19], "%Y-%m-%dT%H:%M:%S").replace(tzinfo=timezone.utc).timestamp())


def running(c):
    return c["State"]["Status"] == "running"


def find(kind, key, names=()):
    return next((o for o in STATE[kind] if key in (o["Id"],) + tuple(o.get(n, "").lstrip("/") for n in names)), None)


def info():
    states = [c["State"]["Status"] for c in STATE["Containers"]]
    return dict(STATE["Info"], Containers=len(states), ContainersRunning=states.count("running"),
                ContainersPaused=states.count("paused"),
                ContainersStopped=len(states) - states.count("running") - states.count("paused"),
                Images=len(STATE["Images"]))


def container_summary(c):
    state = c["State"]
    return {"Id": c["Id"], "Names": ["/" + c["Name"].lstrip("/")], "Image": c["Config"]["Image"],
            "ImageID": c["Image"], "Command": " ".join([c["Path"]] + c["Args"]), "Created": epoch(c["Created"]),
            "State": state["Status"], "Labels": c["Config"]["Labels"], "Mounts": c["Mounts"],
            "Status": "Up" if running(c) else "Exited (%d)" % state["ExitCode"]}


def image_summary(i):
    return {"Id": i["Id"], "RepoTags": i["RepoTags"], "Created": epoch(i["Created"]), "Size": i["Size"],
            "Labels": i["Config"]["Labels"], "ParentId": i["Parent"]}


def network(n):
    members = {}
    for c in STATE["Containers"]:
        for endpoint in c["NetworkSettings"]["Networks"].values():
            if endpoint["NetworkID"] == n["Id"]:
                members[c["Id"]] = {"Name": c["Name"].lstrip("/"), "EndpointID": endpoint["EndpointID"],
                                    "MacAddress": endpoint["MacAddress"],
                                    "IPv4Address": "%s/%d" % (endpoint["IPAddress"], endpoint["IPPrefixLen"]),
                                    "IPv6Address": ""}
    return dict(n, Containers=members)


def route(path, query):
    if path == "/info":
        return info()
    if path == "/containers/json":
        show_all = query.get("all", ["0"])[0] in ("1", "true")
        return [container_summary(c) for c in STATE["Containers"] if show_all or running(c)]
    if path == "/images/json":
        return [image_summary(i) for i in STATE["Images"]]
    if path == "/volumes":
        return {"Volumes": STATE["Volumes"], "Warnings": []}
    if path == "/networks":
        return [dict(n, Containers={}) for n in STATE["Networks"]]
    m = re.fullmatch(r"/containers/([^/]+)/(json|top)", path)
    if m:
        c = find("Containers", m.group(1), ("Name",))
        if c is None:
            return 404, "No such container: " + m.group(1)
        if m.group(2) == "json":
            return c
        if not running(c):
            return 409, "Container %s is not running" % m.group(1)
        return {"Titles": ["PID", "CMD"],
                "Processes": [[str(c["State"]["Pid"]), " ".join([c["Path"]] + c["Args"])]]}
    m = re.fullmatch(r"/images/(.+)/json", path)
    if m:
        i = find("Images", m.group(1))
        return i if i else (404, "No such image: " + m.group(1))
    m = re.fullmatch(r"/networks/([^/]+)", path)
    if m:
        n = find("Networks", m.group(1), ("Name",))
        return network(n) if n else (404, "No such network: " + m.group(1))
    return 404, "No such path: " + path


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlsplit(self.path)
        path = re.sub(r"^/v\d+\.\d+", "", unquote(url.path))
        answer = route(path, parse_qs(url.query))
        status = 200
        if isinstance(answer, tuple):
            status, answer = answer[0], {"message": answer[1]}
        body = json.dumps(answer).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


ThreadingHTTPServer(("127.0.0.1", int(sys.argv[2])), Handler).serve_forever()
