#!/usr/bin/env bash
# Unpacks the AARs that Maven copied, puts their classes on the class paths and compiles the
# app's and the libraries' resources with Debian's aapt into target/resources.ap_ and R sources.
set -euo pipefail
target=$1
framework=$2
base=$(cd "$(dirname "$0")/.." && pwd)
work=$target/aar/unpacked
gen=$target/generated-sources/aapt
rm -rf "$work" "$gen"
mkdir -p "$work" "$gen" "$target/classes" "$target/test-classes"

unpack() { # aar, unpack folder, class output
    local dir=$2/$(basename "$1" .aar)
    unzip -qo "$1" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] || continue
        unzip -qo "$jar" -d "$3" -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]
    done
}
for aar in "$target"/aar/main/*.aar; do unpack "$aar" "$work" "$target/classes"; done
for aar in "$target"/aar/test/*.aar; do unpack "$aar" "$target/aar/test" "$target/test-classes"; done

res_args=(-S "$base/src/main/res")
packages=()
for dir in "$work"/*/; do
    [ -d "$dir/res" ] || continue
    # aapt v1 wants <item type="id"> and no format on android: attributes inside styleables.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]+)" */>#<item type="id" name="\1"/>#g' \
        -e 's#(<attr name="android:[^"]+") format="[^"]*"#\1#g' \
        -e 's#<attr format="[^"]*" (name="android:[^"]+")#<attr \1#g' {} +
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)")
done
# Layouts may refer to ids declared later; declare every @+id once.
ids=$work/ids/values
mkdir -p "$ids"
{
    echo '<?xml version="1.0" encoding="utf-8"?>'
    echo '<resources>'
    grep -rhoE '@\+id/[A-Za-z0-9_]+' "$base/src/main/res" "$work"/*/res 2>/dev/null \
        | sed 's#@+id/##' | sort -u | sed 's#.*#    <item type="id" name="&"/>#'
    echo '</resources>'
} > "$ids/ids.xml"
res_args+=(-S "$work/ids")

aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -I "$framework" \
    "${res_args[@]}" \
    -J "$gen" --custom-package com.selvotro.sms \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -F "$target/resources.ap_"
# The app's own R is the committed one.
rm -f "$gen/com/selvotro/sms/R.java"
