#!/usr/bin/env bash
# Unpacks the AARs copied by android-deps: classes.jar and libs/*.jar onto the class path
# (test AARs into test-classes), res/ made readable by Debian's aapt v1, and two lists for aapt.sh:
# res-dirs.txt (one res folder a line) and packages.txt (manifest packages whose R.txt is not empty).
set -euo pipefail
files=$1 out=$2 target=$3
here=$(cd "$(dirname "$0")" && pwd)
rm -rf "$out"; mkdir -p "$out" "$target/classes" "$target/test-classes"
: > "$out/res-dirs.txt"; : > "$out/packages.txt"
for kind in main test; do
  dest=$target/classes; [ "$kind" = test ] && dest=$target/test-classes
  for aar in "$files/$kind"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar); dir=$out/$name
    mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -e "$jar" ] && unzip -qo "$jar" -d "$dest" -x 'META-INF/*' 2>&1 | grep -v 'caution: excluded' || true
    done
    [ "$kind" = main ] || continue
    if [ -d "$dir/res" ]; then
      find "$dir/res" -maxdepth 1 -type d -regextype posix-extended -regex '.*-v(3[0-9]|[4-9][0-9])(-.*)?$' -exec rm -rf {} +
      echo "$dir/res" >> "$out/res-dirs.txt"
    fi
    if [ -s "$dir/R.txt" ]; then
      sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1 >> "$out/packages.txt"
    fi
  done
done
sort -u -o "$out/packages.txt" "$out/packages.txt"
perl "$here/aapt1-compat.pl" $(cat "$out/res-dirs.txt")
