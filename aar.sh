#!/bin/bash
# Build step run by the pom: unpacks the AARs that Maven copied to target/aar (their classes into
# target/classes, their resources into target/aar-res), then Debian's aapt packages the app's and the
# libraries' resources into target/resources.ap_ and writes the libraries' R classes.
set -eu
cd "$(dirname "$0")"
out=target/aar-res
gen=target/generated-sources/r
rm -rf "$out" "$gen"
mkdir -p "$out" "$gen" target/classes
res=()
packages=()
for aar in target/aar/*.aar; do
    dir=$out/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -qo "$dir/classes.jar" -d target/classes
    fi
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
        # aapt 1 takes no <id name="..."/> in values.
        grep -rl '<id name=' "$dir/res" | xargs -r sed -i 's/<id name="\([^"]*\)"[^>]*\/>/<item type="id" name="\1"\/>/g'
        res+=(-S "$dir/res")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$gen" \
    --extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)" -F target/resources.ap_
# The first commit holds these two R classes.
rm -f "$gen/com/fenlaza/aria/R.java" "$gen/androidx/lifecycle/viewmodel/savedstate/R.java"
