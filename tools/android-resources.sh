#!/usr/bin/env bash
# Build step for Maven (antrun): unpacks the AAR libraries that Maven copied to target/aar,
# puts their classes on the class path and makes the R classes with Debian's aapt.
set -euo pipefail
basedir="$1"
target="$basedir/target"
cd "$target"
rm -rf aar-unpacked generated-sources/r
mkdir -p aar-unpacked classes test-classes generated-sources/r
res_args=()
packages="com.pelnenix.bearing"
for aar in aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir="aar-unpacked/$name"
    unzip -q -o "$aar" -d "$dir"
    # test-only libraries (androidx.test) go next to the test classes
    case "$name" in
        androidx.test*) dest=test-classes ;;
        *) dest=classes ;;
    esac
    if [ -f "$dir/classes.jar" ]; then
        # exit code 11: the jar holds nothing but META-INF (support-v4 is such an umbrella)
        unzip -q -o "$dir/classes.jar" -d "$dest" -x 'META-INF/*' || [ $? -eq 11 ]
    fi
    if [ "$dest" = classes ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
    fi
    if [ "$dest" = classes ] && [ -f "$dir/AndroidManifest.xml" ]; then
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        if [ -n "$pkg" ]; then
            packages="$packages:$pkg"
        fi
    fi
done
assets=()
if [ -d "$target/assets" ]; then
    assets=(-A "$target/assets")
fi
aapt package -f -m --auto-add-overlay \
    -M "$basedir/src/main/AndroidManifest.xml" \
    -S "$basedir/src/main/res" "${res_args[@]}" "${assets[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J generated-sources/r -F resources.ap_ \
    --extra-packages "$packages"
mkdir -p test-classes/com/android/tools
{
    echo "android_resource_apk=$target/resources.ap_"
    echo "android_merged_manifest=$basedir/src/main/AndroidManifest.xml"
    echo "android_custom_package=com.pelnenix.app0V0rELgfuM"
    if [ -d "$target/assets" ]; then
        echo "android_merged_assets=$target/assets"
    fi
} > test-classes/com/android/tools/test_config.properties
