#!/usr/bin/env bash
# Unpacks the AARs that Maven copied: their classes go to target/classes (test-only ones apart),
# their res to Debian's aapt, which makes R for the app and each library and the resources apk.
set -euo pipefail
cd "$(dirname "$0")/target"
# the app's own classes are rebuilt each time: kapt skips sources whose classes it finds
rm -rf aar-x classes/com/caltaria kotlin-classes && mkdir -p aar-x classes test-aar-classes generated-sources/r tmp
res=() pkgs=()
for aar in aar/*.aar test-aar/*.aar; do
  dir=aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  out=classes; [[ $aar == test-aar/* ]] && out=test-aar-classes
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
  done
  [[ $out == classes ]] || continue
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F resources.ap_
