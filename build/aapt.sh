#!/usr/bin/env bash
# Build step run by Maven at generate-sources: unpacks the AARs that target/aar holds, puts their classes
# into target/classes, compiles src/main/res with the AARs' resources into the R classes and the resource
# apk, and writes the test config through which Robolectric finds them.
set -euo pipefail
framework=$1
cd "$(dirname "$0")/.."
target=target
mkdir -p $target/classes $target/generated-sources/r $target/test-classes/com/android/tools
res_args=()
packages=()
for aar in $(find $target/aar -name '*.aar' | sort); do
    dir=$target/aar-unpacked/$(basename "$aar" .aar)
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d $target/classes -x 'META-INF/*'
    done
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" -S src/main/res \
    "${res_args[@]}" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J $target/generated-sources/r -F $target/resources.ap_
cat > $target/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$target/resources.ap_
android_custom_package=gts.dozor_city
PROPS
