#!/usr/bin/env bash
# Unpacks the support library AARs into the class folders and generates R with Debian's aapt.
# Called by Maven in generate-sources; aapt runs again only when a resource or the manifest changed.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p "$T/aar" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"

unpack() { # unpack AAR_DIR CLASS_DIR
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        dir="$T/aar/$(basename "$aar" .aar)"
        if [ ! -d "$dir" ]; then
            unzip -qo "$aar" -d "$dir"
            for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
                if [ -e "$jar" ]; then unzip -qo "$jar" -d "$2" -x 'META-INF/*'; fi
            done
        fi
    done
}
unpack "$T/aars/main" "$T/classes"
unpack "$T/aars/test" "$T/test-classes"

stamp="$T/aapt.stamp"
if [ -f "$stamp" ] && [ -z "$(find src/main/res src/main/AndroidManifest.xml -newer "$stamp" | head -1)" ]; then
    exit 0
fi
args=() packages=()
for aar in "$T"/aars/main/*.aar; do
    dir="$T/aar/$(basename "$aar" .aar)"
    [ -d "$dir/res" ] && args+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
rm -rf "$T/generated-sources/r"; mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay -J "$T/generated-sources/r" -M src/main/AndroidManifest.xml \
    -S src/main/res "${args[@]}" -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$extra" -F "$T/resources.ap_"
base=$(pwd)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$base/$T/resources.ap_
android_custom_package=de.soltavio.timevalut
PROPS
touch "$stamp"
