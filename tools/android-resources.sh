#!/usr/bin/env bash
# Unpacks the support library's AARs (copied by maven-dependency-plugin into target/aars) into
# target/classes, then runs Debian's aapt over the app's and the libraries' resources to make R
# and the resource APK that Robolectric reads (src/test/resources/com/android/tools/test_config.properties).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/generated-sources/r $T/unpacked
res_args=()
packages=()
for f in $T/aars/*.aar $T/aars/*.jar; do
    name=$(basename "$f")
    case "$name" in
        *.jar) unzip -qo "$f" -d $T/classes -x 'META-INF/*' ;;
        *.aar)
            dir=$T/unpacked/${name%.aar}
            rm -rf "$dir"; mkdir -p "$dir"
            unzip -qo "$f" -d "$dir"
            [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $T/classes -x 'META-INF/*'
            if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
                res_args+=(-S "$dir/res")
                packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
            fi ;;
    esac
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -A src/main/assets --extra-packages "$extra" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J $T/generated-sources/r -F $T/resources.ap_
