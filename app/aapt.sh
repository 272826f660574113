#!/bin/bash
# Compiles the app's res with the AARs' res (unpacked by android-libs) using Debian's aapt into
# target/resources.apk, generates R for the app (target/generated-sources/app-r, seen by kotlinc)
# and for every library package (all in target/generated-sources/r, compiled by javac), and
# tells Robolectric where the manifest and the compiled resources are.
set -e
app=$(cd "$(dirname "$0")" && pwd)
root=$(dirname "$app")
out=$app/target
aars=$root/android-libs/target/aars
res=(-S "$root/src/main/res")
packages=()
for dir in "$aars"/*/; do
    [ -n "$(ls -A "$dir/res" 2>/dev/null)" ] && res+=(-S "$dir/res")
    [ -s "$dir/R.txt" ] && packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
done
# aapt 1 rejects a reference to an id declared later (@+id) in another file: declare them all.
mkdir -p "$out/ids/values"
{
    echo '<resources>'
    grep -rhoE '@\+id/[A-Za-z0-9_]+' "$root/src/main/res" "$aars"/*/res | sort -u |
        sed -E 's#@\+id/(.*)#<item type="id" name="\1"/>#'
    echo '</resources>'
} > "$out/ids/values/ids.xml"
rm -rf "$out/generated-sources"
mkdir -p "$out/generated-sources/r" "$out/generated-sources/app-r/com/milevo/lucktbd"
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$root/src/main/AndroidManifest.xml" -I /usr/share/android-framework-res/framework-res.apk \
    "${res[@]}" -S "$out/ids" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$out/generated-sources/r" -F "$out/resources.apk"
cp "$out/generated-sources/r/com/milevo/lucktbd/R.java" "$out/generated-sources/app-r/com/milevo/lucktbd/"
mkdir -p "$out/test-classes/com/android/tools"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.apk
android_custom_package=com.milevo.lucktbd
PROPS
