#!/bin/bash
# Called by the pom (antrun, generate-sources): unpacks the AAR dependencies, puts their classes on
# the class path and makes R with Debian's aapt. Runs again only when res, the manifest or the pom change.
# Arguments: target dir, local repository, framework-res.apk, main AARs and test AARs (one per line).
set -e
T="$1"; REPO="$2"; FRAMEWORK="$3"; MAIN_AARS="$4"; TEST_AARS="$5"
STAMP="$T/aapt.stamp"
if [ -f "$STAMP" ] && [ -z "$(find src/main/res src/main/AndroidManifest.xml pom.xml -newer "$STAMP" 2>/dev/null)" ]; then
  exit 0
fi
mkdir -p "$T/aars" "$T/classes" "$T/test-classes"

unpack() { # classes dir, list file; AAR paths on stdin
  while read -r aar; do
    [ -n "$aar" ] || continue
    rel="${aar#$REPO/}"
    ver=$(basename "$(dirname "$rel")")
    art=$(basename "$(dirname "$(dirname "$rel")")")
    grp=$(dirname "$(dirname "$(dirname "$rel")")" | tr / .)
    d="$T/aars/${grp}_${art}_${ver}"
    rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -q -o "$j" -d "$1" -x 'META-INF/*' || [ $? = 11 ]; fi
    done
    echo "$d" >> "$T/aars/$2"
  done
}
rm -f "$T/aars/main.list" "$T/aars/test.list"
printf '%s\n' "$MAIN_AARS" | unpack "$T/classes" main.list
printf '%s\n' "$TEST_AARS" | unpack "$T/test-classes" test.list

ARGS=(); PKGS=()
while read -r d; do
  if [ -d "$d/res" ]; then ARGS+=(-S "$d/res"); fi
  p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  if [ -n "$p" ]; then PKGS+=("$p"); fi
done < "$T/aars/main.list"
EXTRA=$(IFS=:; echo "${PKGS[*]}")
rm -rf "$T/generated-sources/r"; mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
  -S src/main/res "${ARGS[@]}" -J "$T/generated-sources/r" -F "$T/app-resources.ap_" --extra-packages "$EXTRA"
touch "$STAMP"
