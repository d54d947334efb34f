#!/usr/bin/env bash
# Build step, run by Maven in generate-sources: unpacks the AndroidX AARs, puts their classes on
# the main (or test) classpath, and makes R and target/resources.ap_ with Debian's aapt.
set -euo pipefail
t=target
res=() pkgs=()
for aar in "$t"/aars/*.aar "$t"/test-aars/*.aar; do
    [ -f "$aar" ] || continue
    d="$t/aar/$(basename "$aar" .aar)"
    mkdir -p "$d" "$t/classes" "$t/test-classes"
    unzip -qo "$aar" -d "$d"
    classes="$t/classes"; [[ "$aar" == "$t"/test-aars/* ]] && classes="$t/test-classes"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$classes"
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    if [ -d "$d/res" ]; then
        # aapt v1 does not read aapt2's <id name="x"/> shorthand
        find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
        res+=(-S "$d/res")
    fi
done
mkdir -p "$t/generated-sources/r"
aapt package -f -m --auto-add-overlay -J "$t/generated-sources/r" -M src/main/AndroidManifest.xml \
    -S src/main/res "${res[@]}" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -I /usr/share/android-framework-res/framework-res.apk -F "$t/resources.ap_"
