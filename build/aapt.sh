#!/usr/bin/env bash
# One aapt (v1, Debian) run over the app's res and the AARs' res: writes R.java for the app package
# and the extra packages, the resource apk, and the test_config.properties that Robolectric reads.
set -euo pipefail
root=$(cd "$1" && pwd) aar=$2 target=$3 extra=$4
ids=$target/aapt/ids/values
rm -f "$target/aapt/resources.ap_"
mkdir -p "$ids" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
resdirs=$(cat "$aar/res-dirs.txt")
{ echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'
  grep -rhoE '@\+id/[A-Za-z0-9_.]+' "$root/src/main/res" $resdirs | sed 's/@+id\///' | sort -u |
    sed 's/.*/  <item type="id" name="&"\/>/'
  echo '</resources>'; } > "$ids/ids.xml"
args=(); for d in $resdirs; do args+=(-S "$d"); done
pkgs=$(paste -sd: "$aar/packages.txt"):$extra
assets=(); [ -d "$root/src/main/assets" ] && assets=(-A "$root/src/main/assets")
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" \
  -S "$root/src/main/res" -S "$target/aapt/ids" "${args[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" --extra-packages "$pkgs" \
  -F "$target/aapt/resources.ap_" 2>&1 | grep -v -e 'nothing matches overlay file' -e 'for flavor' || true
[ -s "$target/aapt/resources.ap_" ] || { echo "aapt failed" >&2; exit 1; }
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_resources=$root/src/main/res
android_merged_assets=$root/src/main/assets
android_resource_apk=$target/aapt/resources.ap_
android_custom_package=com.belsatro.missuniverse
PROPS
