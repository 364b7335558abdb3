#!/usr/bin/env bash
# Maven puts no .aar on a class path and has no Android resource step. This script, run by the
# build in generate-sources, unpacks the AARs that dependency:copy-dependencies left in target/aar
# (main ones into target/classes, test-only ones into target/test-classes), links src/main/res with
# the libraries' resources through Debian's aapt (R classes into target/generated-sources/r and the
# resource apk that Robolectric loads), and writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
target="$PWD/target"
framework=/usr/share/android-framework-res/framework-res.apk
work="$target/android"
rm -rf "$work" "$target/generated-sources/r"
mkdir -p "$work/res" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

unpack() { # aar, classes folder
    local dir="$work/x/$(basename "$1" .aar)"
    mkdir -p "$dir"
    unzip -q -o "$1" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$2"
    for lib in "$dir"/libs/*.jar; do [ -f "$lib" ] && unzip -q -o "$lib" -d "$2"; done
    echo "$dir"
}

resources=()
packages=()
for aar in "$target"/aar/main/*.aar; do
    dir=$(unpack "$aar" "$target/classes")
    if [ -d "$dir/res" ]; then
        # aapt v1 knows neither the <id name=""/> tag nor android:lStar (newer than the framework
        # it links against); rewrite the one and drop the other in this copy.
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i \
            -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
            -e '/android:lStar/d' {} +
        find "$dir/res" -name '*.xml' -exec sed -i -e 's# android:lStar="[^"]*"##g' -e 's#app:lStar="[^"]*"##g' {} +
        resources+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
for aar in "$target"/aar/test/*.aar; do
    [ -f "$target/aar/main/$(basename "$aar")" ] || unpack "$aar" "$target/test-classes" > /dev/null
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --custom-package com.pelrazo.app \
    -M src/main/AndroidManifest.xml -S src/main/res "${resources[@]}" \
    ${extra:+--extra-packages "$extra"} -I "$framework" \
    -J "$target/generated-sources/r" -F "$work/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$work/resources.ap_
android_custom_package=com.pelrazo.app
PROPS
