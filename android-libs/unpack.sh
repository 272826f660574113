#!/bin/bash
# Unzips each copied AAR to target/aars/<name>/, and its classes.jar (and libs/*.jar) into
# target/classes. Debian's aapt is aapt 1, so two forms in the AARs' res are rewritten for it:
# <id name="x"/> becomes <item type="id" name="x"/>, and format= is dropped from android: attrs
# declared inside a declare-styleable.
set -e
cd "$(dirname "$0")/target"
mkdir -p classes aars
for aar in aar-files/*.aar; do
    dir=aars/$(basename "$aar" .aar)
    rm -rf "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d classes
    done
    if [ -d "$dir/res" ]; then
        find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
            -e 's#<id name=#<item type="id" name=#g' \
            -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
    fi
done
