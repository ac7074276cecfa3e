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
        unzip -q -o "$dir/classes.jar" -d "$dest" -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]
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
# assets: the project's own, the app database made from its SQL, and the bundled event's archives
rm -rf assets bundled-build
mkdir -p assets/databases bundled-build
if [ -d "$basedir/src/main/assets" ]; then
    cp -r "$basedir/src/main/assets/." assets/
fi
sql="$basedir/src/main/sql"
sqlite3 assets/databases/tumbleweed.sqlite3 < "$sql/app_schema.sql"
bundled_oid=$(sed -n 's/.*"oid": *"\([^"]*\)".*/\1/p' "$sql/bundled_event.json" | head -n 1)
sqlite3 assets/databases/tumbleweed.sqlite3 \
    "INSERT INTO app_settings (oid, attribute_name, attribute_value, is_user_setting) VALUES ('bundledEvents', 'bundledEvents', '[{\"event\":' || CAST(readfile('$sql/bundled_event.json') AS TEXT) || '}]', 0);"
mkdir -p bundled-build/db bundled-build/assets "assets/bundled/$bundled_oid"
cat "$sql/event_schema.sql" "$sql/event_data.sql" | sqlite3 "bundled-build/db/$bundled_oid.sqlite3"
sqlite3 "bundled-build/db/$bundled_oid.sqlite3" "SELECT theme_json FROM themes LIMIT 1;" > bundled-build/assets/theme.json
jar cfM "assets/bundled/$bundled_oid/database.zip" -C bundled-build/db .
jar cfM "assets/bundled/$bundled_oid/assets.zip" -C bundled-build/assets .
assets=(-A "$target/assets")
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
    echo "android_merged_assets=$target/assets"
} > test-classes/com/android/tools/test_config.properties
