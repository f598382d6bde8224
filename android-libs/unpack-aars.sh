#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied into $1/aars: classes into $1/classes, resources
# (rewritten so that Debian's aapt v1 reads them) into $1/aar-res/<aar>/res, and each AAR's package name
# into $1/aar-res/packages.txt; and the framework's resources, from android-all 13, as $1/framework-res.apk.
set -euo pipefail
target=$1
rm -rf "$target/aar-res"
mkdir -p "$target/classes" "$target/aar-res"
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  work="$target/aar-res/$name"
  mkdir -p "$work"
  unzip -qo "$aar" classes.jar AndroidManifest.xml 'res/*' -d "$work" 2>/dev/null || true
  [ -f "$work/classes.jar" ] && unzip -qo "$work/classes.jar" -x 'META-INF/*' -d "$target/classes"
  rm -f "$work/classes.jar"
  [ -d "$work/res" ] && sed -n 's/.*package="\([^"]*\)".*/\1/p' "$work/AndroidManifest.xml" | head -n1 >> "$target/aar-res/packages.txt"
  [ -d "$work/res" ] || rm -rf "$work"
done
if [ ! -f "$target/framework-res.apk" ]; then
  rm -rf "$target/framework/res"
  (cd "$target/framework" && unzip -qo android-all-13.jar resources.arsc AndroidManifest.xml 'res/*' -d res \
    && cd res && zip -qr0 ../../framework-res.apk .)
fi
python3 - "$target/aar-res" <<'PY'
import os, re, sys
for root, _, files in os.walk(sys.argv[1]):
    for f in files:
        if not f.endswith(".xml"):
            continue
        p = os.path.join(root, f)
        s = open(p, encoding="utf-8").read()
        o = s
        if "/layout" in root:
            s = s.replace('="@id/', '="@+id/')
        if "/values" in root:
            s = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', s)
            s = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item type="dimen" format="fraction" name="\1">\2</item>', s)
            def styleable(m):
                seen = set()
                def attr(a):
                    name = re.search(r'name="([^"]+)"', a.group(0)).group(1)
                    if name in seen:
                        return ""
                    seen.add(name)
                    return re.sub(r'\s+format="[^"]*"', "", a.group(0)) if name.startswith("android:") else a.group(0)
                return re.sub(r'<attr\b[^>]*?(/>|>[\s\S]*?</attr>)', attr, m.group(0))
            s = re.sub(r'<declare-styleable[\s\S]*?</declare-styleable>', styleable, s)
        if s != o:
            open(p, "w", encoding="utf-8").write(s)
PY
