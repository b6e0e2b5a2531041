#!/usr/bin/env python3
"""Flatten the Android (AAR) dependency closure for plain Maven.

Maven cannot resolve the androidx/Material graph by itself: some POMs name AAR
dependencies without <type>aar</type> (Maven then looks for a .jar that does not
exist), androidx pins sibling versions with hard ranges like [2.8.7] (Maven's
nearest-wins then fails with "Could not resolve version conflict"), and
nearest-wins may pick an older library than the newest one asked for.

This script resolves the closure the way Gradle does (highest version wins),
reads each artifact's real packaging (aar or jar) and rewrites the block between
<!-- BEGIN aar-deps --> and <!-- END aar-deps --> in pom.xml with one flat
dependency per artifact, each with the right <type> and all transitive
dependencies excluded. Input: android-deps.txt, one groupId:artifactId:version a
line (# comments allowed). Missing POMs are fetched with mvn (Maven Central).

usage: python3 tools/aar-deps.py [android-deps.txt] [pom.xml]
"""
import os, re, subprocess, sys, tempfile
import xml.etree.ElementTree as ET

M2 = os.path.expanduser("~/.m2/repository")


def vkey(v):
    m = re.match(r"([0-9.]+)(?:-?([A-Za-z]+)(\d*))?", v)
    nums = [int(x) for x in m.group(1).strip(".").split(".") if x] if m else [0]
    q = (m.group(2) or "").lower() if m else v
    rank = {"alpha": 0, "beta": 1, "rc": 2}.get(q, 3 if q in ("", "final", "ga") else 1)
    return (nums + [0] * (5 - len(nums)), rank, int(m.group(3) or 0) if m and m.group(3) else 0)


def pom_path(g, a, v):
    return os.path.join(M2, *g.split("."), a, v, f"{a}-{v}.pom")


def fetch(coords):
    """Download the POMs of coords (g, a, v) in one mvn call."""
    deps = "".join(
        f"<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>"
        "<type>pom</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId>"
        "</exclusion></exclusions></dependency>" for g, a, v in coords)
    with tempfile.TemporaryDirectory() as d:
        with open(os.path.join(d, "pom.xml"), "w") as f:
            f.write('<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId>'
                    f'<artifactId>x</artifactId><version>1</version><dependencies>{deps}'
                    '</dependencies></project>')
        subprocess.run(["mvn", "-q", "-B", "dependency:resolve"], cwd=d, check=False,
                       stdout=subprocess.DEVNULL, stderr=subprocess.DEVNULL)


def strip_ns(e):
    for el in e.iter():
        el.tag = el.tag.split("}")[-1]
    return e


def read_pom(g, a, v):
    root = strip_ns(ET.parse(pom_path(g, a, v)).getroot())
    packaging = (root.findtext("packaging") or "jar").strip()
    deps, constraints = [], []
    for sect, out in (("dependencies", deps), ("dependencyManagement/dependencies", constraints)):
        for d in root.findall(sect + "/dependency"):
            scope = (d.findtext("scope") or "compile").strip()
            if scope not in ("compile", "runtime") or (d.findtext("optional") or "").strip() == "true":
                continue
            dv = (d.findtext("version") or "").strip()
            if not dv or "$" in dv:
                print(f"warning: {g}:{a}:{v} -> {d.findtext('groupId')}:{d.findtext('artifactId')} "
                      f"has no literal version; skipped", file=sys.stderr)
                continue
            dv = re.sub(r"[\[\]()]", "", dv).split(",")[0].strip()  # [1.7.0] / [1.0,) -> lower bound
            out.append((d.findtext("groupId").strip(), d.findtext("artifactId").strip(), dv))
    return packaging, deps, constraints


def resolve(direct):
    """Gradle-like: highest version wins; a POM's <dependencyManagement> entries act as
    constraints (androidx uses them to keep sibling modules on one version)."""
    best = {(g, a): v for g, a, v in direct}
    poms = {}
    while True:
        # walk the graph from the direct dependencies with the current versions
        seen, stack, todo = set(), [(g, a) for g, a, _ in direct], []
        while stack:
            ga = stack.pop()
            if ga in seen:
                continue
            seen.add(ga)
            c = (*ga, best[ga])
            if c not in poms:
                if not os.path.exists(pom_path(*c)):
                    todo.append(ga)
                    continue
                poms[c] = read_pom(*c)
            for dg, da, dv in poms[c][1]:
                stack.append((dg, da))
                if (dg, da) not in best:
                    best[(dg, da)] = dv
        if todo:
            missing = [(*ga, best[ga]) for ga in todo]
            fetch(missing)
            if not any(os.path.exists(pom_path(*c)) for c in missing):
                sys.exit(f"not served: {missing}; ask for a served version in android-deps.txt")
            continue
        wanted = dict(best)
        for ga in seen:
            for dg, da, dv in poms[(*ga, best[ga])][1] + poms[(*ga, best[ga])][2]:
                if (dg, da) in seen and vkey(dv) > vkey(wanted[(dg, da)]):
                    wanted[(dg, da)] = dv
        if wanted != best:
            best = wanted
        else:
            pom = {ga: poms[(*ga, best[ga])] for ga in seen}
            return best, {ga: p[0] for ga, p in pom.items()}, {ga: [d[:2] for d in p[1]] for ga, p in pom.items()}


def main():
    src = sys.argv[1] if len(sys.argv) > 1 else "android-deps.txt"
    pom = sys.argv[2] if len(sys.argv) > 2 else "pom.xml"
    direct = []
    for line in open(src):
        line = line.split("#")[0].strip()
        if line:
            direct.append(tuple(line.split(":")[:3]))
    best, typ, edges = resolve(direct)
    # dependents before their dependencies: the build script hands the AARs' res/ folders to
    # aapt in this order, and aapt lets the first definition of a resource win (as AGP lets a
    # library override what it depends on)
    order, done = [], set()

    def visit(ga):
        if ga not in done:
            done.add(ga)
            for d in edges[ga]:
                visit(d)
            order.append(ga)
    for g, a, _ in direct:
        visit((g, a))
    order.reverse()
    excl = "<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions>"
    lines = []
    for (g, a) in order:
        # packaging pom: a Kotlin multiplatform root whose classes are in its -jvm/-android module
        t = {"aar": "<type>aar</type>", "pom": "<type>pom</type>"}.get(typ[(g, a)], "")
        lines.append(f"    <dependency><groupId>{g}</groupId><artifactId>{a}</artifactId>"
                     f"<version>{best[(g, a)]}</version>{t}{excl}</dependency>")
    text = open(pom).read()
    block = "<!-- BEGIN aar-deps -->\n" + "\n".join(lines) + "\n    <!-- END aar-deps -->"
    new, n = re.subn(r"<!-- BEGIN aar-deps -->.*?<!-- END aar-deps -->", lambda m: block, text, flags=re.S)
    if n != 1:
        sys.exit(f"{pom}: put <!-- BEGIN aar-deps --> <!-- END aar-deps --> inside <dependencies>")
    open(pom, "w").write(new)
    print(f"{len(lines)} artifacts ({sum(1 for ga in order if typ[ga] == 'aar')} AARs) written to {pom}")


if __name__ == "__main__":
    main()
