#!/bin/bash
# Run by Maven in generate-sources: unpacks the AARs that maven-dependency-plugin copied into
# target/aar, puts their classes on the class path (target/classes, test ones in
# target/test-classes), then makes R and the resource apk with aapt, and tells Robolectric where
# they are.
set -euo pipefail
cd "$(dirname "$0")"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes $T/exploded $T/generated-sources/r

explode() { # $1 aar, $2 class folder
    local dir=$T/exploded/$(basename "$1" .aar)
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -qo "$1" -d "$dir"
    fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
    done
    return 0
}

RES_ARGS=()
PACKAGES=()
for aar in $T/aar/main/*.aar; do
    explode "$aar" $T/classes
    dir=$T/exploded/$(basename "$aar" .aar)
    [ -d "$dir/res" ] && RES_ARGS+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        PACKAGES+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
for aar in $T/aar/test/*.aar; do
    [ -f "$T/aar/main/$(basename "$aar")" ] || explode "$aar" $T/test-classes
done

EXTRA=$(IFS=:; echo "${PACKAGES[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${RES_ARGS[@]}" \
    -I $FRAMEWORK -J $T/generated-sources/r \
    --custom-package net.ralsatia.android.calldirection --extra-packages "$EXTRA" \
    -F $T/resources.ap_

mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=net.ralsatia.android.calldirection
EOF
