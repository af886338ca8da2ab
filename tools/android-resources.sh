#!/usr/bin/env bash
# Build step run by Maven (antrun) at generate-sources: unpacks the AARs that the
# dependency plugin copied, puts their classes on the class paths, and runs Debian's
# aapt once for the app's R, the libraries' R classes and target/resources.ap_.
# Usage: android-resources.sh <project dir> <build dir>
set -euo pipefail
base=$1
target=$2
framework=/usr/share/android-framework-res/framework-res.apk

cd "$target"
rm -rf aar generated-sources/r
mkdir -p aar classes test-classes generated-sources/r

unpack() { # <aar> <folder for its classes>
    local name dir
    name=$(basename "$1" .aar)
    dir=aar/$name
    unzip -qo "$1" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
    done
    return 0
}

for f in aars/main/*.aar; do unpack "$f" classes; done
for f in aars/test/*.aar; do
    [ -f "aars/main/$(basename "$f")" ] || unpack "$f" test-classes
done

# Every AAR with resources gets its own R class; aapt v1 wants <item type="id"> for ids.
packages=()
resdirs=()
for dir in aar/*/; do
    dir=${dir%/}
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    if [ -d "$dir/res" ]; then
        { grep -rl '<id name=' "$dir/res" --include='*.xml' || true; } | while read -r x; do
            sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' "$x"
        done
        resdirs+=(-S "$dir/res")
    fi
done

aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${resdirs[@]}" \
    -I "$framework" \
    -J generated-sources/r \
    -F resources.ap_ \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
