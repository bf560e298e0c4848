#!/usr/bin/env python3
"""Android resource step of the Maven build (run by exec-maven-plugin in generate-sources).

1. Unpacks every .aar that maven-dependency-plugin copied: classes.jar (and libs/*.jar) into
   target/classes (test-only aars into target/test-classes), res/ into target/aar/<name>/res.
2. Rewrites the few things in the libraries' res/ that Debian's aapt v1 does not read.
3. Runs aapt over src/main/res and the libraries' res and assets: the app's R (com.garvirio.beta.R),
   a resource apk for Robolectric, and the merged R.txt.
4. Writes each library's R class from its own R.txt with the merged ids.
5. Writes com/android/tools/test_config.properties for Robolectric.
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile

ROOT = os.path.abspath(os.path.join(os.path.dirname(__file__), ".."))
TARGET = os.path.join(ROOT, "target")
AAR_MAIN = os.path.join(TARGET, "aar-files", "main")
AAR_ALL = os.path.join(TARGET, "aar-files", "all")
UNPACKED = os.path.join(TARGET, "aar")
GEN = os.path.join(TARGET, "generated-sources", "r")
APK = os.path.join(TARGET, "resources.ap_")
MANIFEST = os.path.join(ROOT, "src", "main", "AndroidManifest.xml")
APP_RES = os.path.join(ROOT, "src", "main", "res")
PACKAGE = "com.garvirio.beta"


def unpack(aar, classes_dir):
    name = os.path.basename(aar)[:-4]
    out = os.path.join(UNPACKED, name)
    shutil.rmtree(out, ignore_errors=True)
    with zipfile.ZipFile(aar) as z:
        z.extractall(out)
    jars = [os.path.join(out, "classes.jar")]
    libs = os.path.join(out, "libs")
    if os.path.isdir(libs):
        jars += [os.path.join(libs, j) for j in sorted(os.listdir(libs)) if j.endswith(".jar")]
    for jar in jars:
        if os.path.isfile(jar):
            with zipfile.ZipFile(jar) as z:
                for entry in z.namelist():
                    if entry.startswith("META-INF/") and not entry.startswith("META-INF/services/"):
                        continue
                    z.extract(entry, classes_dir)
    return out


def fix_res(res):
    """aapt v1 wants <item type="id">, no format= on android: attrs, and @+id/ for forward ids."""
    for folder, _, files in os.walk(res):
        base = os.path.basename(folder)
        for f in files:
            if not f.endswith(".xml"):
                continue
            path = os.path.join(folder, f)
            with open(path, encoding="utf-8") as fh:
                text = fh.read()
            new = text
            if base.startswith("values"):
                new = re.sub(r'<id\s+name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', new)
                new = re.sub(r'<id\s+name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', new)
                new = re.sub(r'<attr\b[^>]*name="android:[^>]*>',
                             lambda m: re.sub(r'\s+format="[^"]*"', "", m.group(0)), new)
            elif base.startswith("layout"):
                new = new.replace('"@id/', '"@+id/')
            if new != text:
                with open(path, "w", encoding="utf-8") as fh:
                    fh.write(new)


def read_symbols(path):
    """R.txt lines: 'int type name value' or 'int[] styleable name { a, b }'."""
    symbols = []
    with open(path, encoding="utf-8") as fh:
        for line in fh:
            parts = line.split(None, 3)
            if len(parts) == 4:
                symbols.append((parts[0], parts[1], parts[2], parts[3].strip()))
    return symbols


def write_r(package, symbols, merged, final):
    types = {}
    for kind, rtype, name, value in symbols:
        value = merged.get((rtype, name), (kind, value))[1]
        types.setdefault(rtype, []).append((kind, name, value))
    folder = os.path.join(GEN, *package.split("."))
    os.makedirs(folder, exist_ok=True)
    modifier = "public static final" if final else "public static"
    lines = [f"package {package};", "", "public final class R {"]
    for rtype in sorted(types):
        lines.append(f"    public static final class {rtype} {{")
        for kind, name, value in types[rtype]:
            lines.append(f"        {modifier} {kind} {name} = {value};")
        lines.append("    }")
    lines.append("}")
    with open(os.path.join(folder, "R.java"), "w", encoding="utf-8") as fh:
        fh.write("\n".join(lines) + "\n")


def manifest_package(path):
    with open(path, encoding="utf-8") as fh:
        m = re.search(r'package="([^"]+)"', fh.read())
    return m.group(1) if m else None


def main():
    framework = sys.argv[1] if len(sys.argv) > 1 else "/usr/share/android-framework-res/framework-res.apk"
    classes = os.path.join(TARGET, "classes")
    test_classes = os.path.join(TARGET, "test-classes")
    os.makedirs(classes, exist_ok=True)
    os.makedirs(test_classes, exist_ok=True)
    shutil.rmtree(GEN, ignore_errors=True)
    os.makedirs(GEN)

    main_aars = sorted(f for f in os.listdir(AAR_MAIN) if f.endswith(".aar")) if os.path.isdir(AAR_MAIN) else []
    test_aars = sorted(f for f in os.listdir(AAR_ALL) if f.endswith(".aar") and f not in main_aars) \
        if os.path.isdir(AAR_ALL) else []
    libraries = []
    for f in main_aars:
        out = unpack(os.path.join(AAR_MAIN, f), classes)
        if os.path.isdir(os.path.join(out, "res")):
            fix_res(os.path.join(out, "res"))
        libraries.append(out)
    for f in test_aars:
        unpack(os.path.join(AAR_ALL, f), test_classes)

    res_dirs = [APP_RES] + [os.path.join(lib, "res") for lib in libraries
                            if os.path.isdir(os.path.join(lib, "res")) and os.listdir(os.path.join(lib, "res"))]
    symbols_dir = os.path.join(TARGET, "aapt")
    os.makedirs(symbols_dir, exist_ok=True)
    cmd = ["aapt", "package", "-f", "--auto-add-overlay", "--no-version-vectors",
           "-M", MANIFEST, "-I", framework, "-F", APK, "-J", symbols_dir,
           "--output-text-symbols", symbols_dir]
    for res in res_dirs:
        cmd += ["-S", res]
    assets = os.path.join(TARGET, "assets")
    shutil.rmtree(assets, ignore_errors=True)
    for lib in libraries:
        if os.path.isdir(os.path.join(lib, "assets")):
            shutil.copytree(os.path.join(lib, "assets"), assets, dirs_exist_ok=True)
    if os.path.isdir(assets):
        cmd += ["-A", assets]
    result = subprocess.run(cmd, capture_output=True, text=True)
    if result.returncode != 0:
        sys.stderr.write(result.stdout + result.stderr)
        sys.exit("aapt failed")

    merged = {(rtype, name): (kind, value)
              for kind, rtype, name, value in read_symbols(os.path.join(symbols_dir, "R.txt"))}
    write_r(PACKAGE, read_symbols(os.path.join(symbols_dir, "R.txt")), merged, True)
    for lib in libraries:
        r_txt = os.path.join(lib, "R.txt")
        package = manifest_package(os.path.join(lib, "AndroidManifest.xml"))
        if package and package != PACKAGE and os.path.isfile(r_txt) and os.path.getsize(r_txt):
            write_r(package, read_symbols(r_txt), merged, False)

    config_dir = os.path.join(test_classes, "com", "android", "tools")
    os.makedirs(config_dir, exist_ok=True)
    with open(os.path.join(config_dir, "test_config.properties"), "w", encoding="utf-8") as fh:
        fh.write(f"android_merged_manifest={MANIFEST}\n"
                 f"android_resource_apk={APK}\n"
                 f"android_custom_package={PACKAGE}\n")


if __name__ == "__main__":
    main()
