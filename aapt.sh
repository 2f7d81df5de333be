#!/bin/bash
# Unpacks each AAR in $1: its classes go to target/classes, where javac and the tests find them,
# and Debian's aapt links its res/ with the app's, writing R (target/generated-sources/r) and the
# resource table that Robolectric loads (target/app.ap_).
set -e
cd "$(dirname "$0")"
res=() pkgs=()
for aar in "$1"/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir"
  unzip -q "$aar" -d "$dir"
  unzip -q -o "$dir/classes.jar" -d target/classes
  if [ -d "$dir/res" ]; then
    res+=(-S "$dir/res")
    pkgs+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -I /usr/share/android-framework-res/framework-res.apk \
  -J target/generated-sources/r -F target/app.ap_
