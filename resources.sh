#!/usr/bin/env bash
# Run by Maven before compiling: unpacks the AARs that it copied into target/aar, puts their
# classes into target/classes, and runs Debian's aapt once over our res, Capacitor's and theirs.
# That gives target/resources.apk (with the assets) for Robolectric and the libraries' R classes.
set -euo pipefail
cd "$(dirname "$0")"
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf target/aar-res target/generated-sources/r
mkdir -p target/aar-res target/classes target/generated-sources/r
res=(-S src/main/res -S $cap/res) packages=
for aar in target/aar/*.aar; do
    dir=target/aar-res/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d target/classes
    [ -s "$dir/R.txt" ] && [ -d "$dir/res" ] || continue
    # aapt1 rejects <id name=".."/> in values files.
    find "$dir/res" -name '*.xml' -exec sed -i 's|<id name=|<item type="id" name=|g' {} +
    res+=(-S "$dir/res")
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A $cap/assets -A src/test/assets \
    -F target/resources.apk -J target/generated-sources/r \
    --custom-package com.getcapacitor.android --extra-packages "${packages#:}"
