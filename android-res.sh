#!/usr/bin/env bash
# Turns the AARs that maven-dependency-plugin copied into <target>/aar and <target>/aar-test
# into something plain Maven can use, then compiles resources with Debian's aapt (1).
#   - classes.jar (+ libs/*.jar) of each AAR -> <target>/classes (test AARs -> <target>/test-classes)
#   - res/ of each AAR, patched for aapt 1, -> one -S overlay each
#   - R.java for the app package, every library package that has an R.txt, and any extra
#     packages given as $2 (colon separated); compiled straight into <target>/classes
#   - <target>/resources.ap_ (resources.arsc + res + assets + binary manifest)
#   - com/android/tools/test_config.properties for Robolectric (binary resources mode)
# Usage: android-res.sh <project.build.directory> [extra:packages]
set -euo pipefail
T=$1; EXTRA=${2:-}
B=$(cd "$(dirname "$0")" && pwd)          # project basedir
FW=/usr/share/android-framework-res/framework-res.apk
MANIFEST=$B/src/main/AndroidManifest.xml
W=$T/aar-unpacked; GEN=$T/generated-sources/r
rm -rf "$W" "$GEN"; mkdir -p "$W" "$GEN" "$T/classes" "$T/test-classes/com/android/tools"

res_args=(); pkgs=()
unpack() {  # $1 = aar, $2 = classes dir
  local n d; n=$(basename "$1" .aar); d=$W/$n
  mkdir -p "$d"; unzip -q -o "$1" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$2" -x 'META-INF/MANIFEST.MF'
  for j in "$d"/libs/*.jar; do [ -e "$j" ] && unzip -q -o "$j" -d "$2" -x 'META-INF/MANIFEST.MF'; done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt2-only syntax -> aapt 1: <id name=.../>, format= on android: attrs, forward @id refs
    find "$d/res" -path '*/values*/*.xml' -print0 | xargs -0 -r perl -0pi -e '
      s/<id name="([^"]+)"\s*\/>/<item type="id" name="$1"\/>/g;
      s/<attr format="[^"]*" name="(android:[^"]+)"/<attr name="$1"/g;
      s/<attr name="(android:[^"]+)" format="[^"]*"/<attr name="$1"/g'
    find "$d/res" -path '*/layout*/*.xml' -print0 | xargs -0 -r perl -pi -e 's/"\@id\//"\@+id\//g'
    res_args+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
}
for a in "$T"/aar/*.aar; do [ -e "$a" ] && unpack "$a" "$T/classes"; done
for a in "$T"/aar-test/*.aar; do [ -e "$a" ] && unpack "$a" "$T/test-classes"; done

extra=$(IFS=:; echo "${pkgs[*]}")
[ -n "$EXTRA" ] && extra="$EXTRA${extra:+:$extra}"
assets=(); [ -d "$B/src/main/assets" ] && assets=(-A "$B/src/main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$MANIFEST" -I "$FW" -S "$B/src/main/res" "${res_args[@]}" "${assets[@]}" \
  ${extra:+--extra-packages "$extra"} -J "$GEN" -F "$T/resources.ap_"

find "$GEN" -name R.java > "$T/r-sources.txt"
javac -nowarn --release 17 -encoding UTF-8 -d "$T/classes" @"$T/r-sources.txt"

pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$(cd "$T" && pwd)/resources.ap_
android_custom_package=$pkg
PROPS
