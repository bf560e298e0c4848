#!/usr/bin/env python3
"""Rewrites the exclude list of pom.xml: every file of src/main/java that does not compile,
found by compiling again without the files that showed errors until none does.
Run after `mvn -q generate-sources` (it needs the unpacked libraries and the R classes):
    python3 build/excludes.py
"""
import os
import re
import subprocess
import sys
import tempfile

ROOT = os.path.abspath(os.path.join(os.path.dirname(__file__), ".."))
SRC = os.path.join(ROOT, "src", "main", "java")


def java_files(*roots):
    return sorted(os.path.join(d, f) for r in roots if os.path.isdir(r)
                  for d, _, fs in os.walk(r) for f in fs if f.endswith(".java"))


def main():
    os.chdir(ROOT)
    cp_file = os.path.join(ROOT, "target", "classpath.txt")
    subprocess.run(["mvn", "-q", "dependency:build-classpath", "-Dmdep.includeScope=compile",
                    f"-Dmdep.outputFile={cp_file}"], check=True)
    with open(cp_file) as fh:
        classpath = ":".join(p for p in fh.read().strip().split(":") if p.endswith(".jar"))
    classpath += ":" + os.path.join(ROOT, "target", "classes")
    extra = java_files(os.path.join(ROOT, "stubs"), os.path.join(ROOT, "target", "generated-sources", "r"))
    current = java_files(SRC)
    while True:
        with tempfile.TemporaryDirectory() as out:
            args = os.path.join(out, "files.txt")
            with open(args, "w") as fh:
                fh.write("\n".join(current + extra))
            log = subprocess.run(["javac", "-nowarn", "-Xlint:none", "-encoding", "UTF-8", "-proc:none",
                                  "-Xmaxerrs", "100000", "-XDshould-stop.ifError=FLOW", "-d", out,
                                  "-cp", classpath, "@" + args], capture_output=True, text=True).stderr
        bad = {os.path.abspath(m) for m in re.findall(r"^(\S+\.java):\d+: error", log, re.M)}
        bad_src = {b for b in bad if b.startswith(SRC)}
        if bad - bad_src:
            sys.exit("errors outside src/main/java:\n" + log)
        print(f"{len(current)} files, {len(bad_src)} with errors", file=sys.stderr)
        if not bad_src:
            break
        current = [f for f in current if f not in bad_src]
    keep = set(current)
    excluded = [os.path.relpath(f, SRC) for f in java_files(SRC) if f not in keep]
    with open("pom.xml") as fh:
        pom = fh.read()
    body = "".join(f"            <exclude>{e}</exclude>\n" for e in excluded)
    pom = re.sub(r"(<excludes>\n)(?:\s*<exclude>[^<]*</exclude>\n)*(?:<!--EXCLUDES-->\n)?",
                 lambda m: m.group(1) + body, pom, count=1)
    with open("pom.xml", "w") as fh:
        fh.write(pom)
    print(f"{len(keep)} files in the build, {len(excluded)} left out", file=sys.stderr)


if __name__ == "__main__":
    main()
