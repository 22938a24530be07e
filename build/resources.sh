#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that Maven copied to target/aar and target/test-aar, puts their
# classes on the class paths, and runs Debian's aapt for R of the app and of the libraries (androidx.fragment's R is
# src/main/java's own) and for the resources apk that Robolectric reads through test_config.properties.
# Usage: bash build/resources.sh FRAMEWORK_RES_APK
set -euo pipefail
framework=$1
root=$(pwd)
t=$root/target
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_merged_assets=$root/src/main/assets
android_custom_package=com.miratia.autowok.remote
EOF
# Up to date when the apk is newer than the app's resources, its manifest, this script and the AARs.
if [ -f "$t/resources.ap_" ] && [ -z "$(find src/main/res src/main/AndroidManifest.xml build "$t/aar" "$t/test-aar" \
        -newer "$t/resources.ap_" -print -quit)" ]; then
    exit 0
fi

unpack() { # $1: folder of AAR folders, $2: classes folder, $3 (optional): folder whose AARs are left out
    for aar in "$1"/*/*.aar; do
        dir=$(dirname "$aar")
        if [ ! -f "$aar" ] || { [ -n "${3:-}" ] && [ -d "$3/$(basename "$dir")" ]; }; then continue; fi
        (cd "$dir" && jar xf "$(basename "$aar")")
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            if [ -f "$jar" ]; then (cd "$2" && jar xf "$jar"); fi
        done
    done
}
unpack "$t/aar" "$t/classes"
unpack "$t/test-aar" "$t/test-classes" "$t/aar"

# aapt 1 rejects three things in these AARs' resources.
find "$t/aar" -path '*/res/values*/*.xml' -exec sed -i -E \
    -e 's/<id name="([^"]*)"[[:space:]]*\/>/<item type="id" name="\1"\/>/g' \
    -e 's/(<attr name="android:[^"]*")[[:space:]]+format="[^"]*"/\1/g' \
    -e 's/<attr format="[^"]*"[[:space:]]+(name="android:)/<attr \1/g' {} +
find "$t/aar" -path '*/res/layout*/*.xml' -exec sed -i -e 's/"@id\//"@+id\//g' {} +

args=(-S src/main/res)
packages=()
for dir in "$t"/aar/*/; do
    if [ -d "$dir/res" ]; then args+=(-S "$dir/res"); fi
    package=$(sed -n -E 's/.*package="([^"]*)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    if [ -n "$package" ] && [ "$package" != androidx.fragment ]; then packages+=("$package"); fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" "${args[@]}" \
    -J "$t/generated-sources/r" -F "$t/resources.ap_" --extra-packages "$(IFS=:; echo "${packages[*]}")"
