#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied into target/aars/{main,test}: their classes
# go where the compile and test classpaths see them (target/classes, target/test-classes), their
# res/ into one aapt run that writes target/resources.ap_ (read by Robolectric) and the library R
# classes. The app's own R.java is committed; its ids are pinned by res/values/public.xml.
set -euo pipefail
base=$1
target=$2
framework=/usr/share/android-framework-res/framework-res.apk
res_args=()
packages=()

for scope in main test; do
    classes="$target/classes"
    [ "$scope" = test ] && classes="$target/test-classes"
    mkdir -p "$classes"
    for aar in "$target/aars/$scope"/*.aar; do
        name=$(basename "$aar" .aar)
        dir="$target/aars/unpacked/$name"
        if [ ! -f "$dir/.done" ]; then
            rm -rf "$dir"
            mkdir -p "$dir"
            unzip -qo "$aar" -d "$dir"
            for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
                if [ -f "$jar" ]; then unzip -qo "$jar" -d "$classes"; fi
            done
            if [ -d "$dir/res" ]; then
                # aapt v1 with the API 29 framework rejects <id name="x"/> and android:lStar.
                { grep -rlZ -e '<id name=' -e 'android:lStar' "$dir/res" || true; } | xargs -0r sed -i \
                    -e 's|<id name="\([^"]*\)"\s*/>|<item name="\1" type="id"/>|g' \
                    -e '/<attr name="android:lStar"\s*\/>/d' -e 's| android:lStar="[^"]*"||g'
            fi
            touch "$dir/.done"
        fi
        if [ -d "$dir/res" ]; then res_args+=(-S "$dir/res"); fi
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    done
done

extra=$(printf '%s\n' "${packages[@]:1}" | sort -u | paste -sd: -)
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -I "$framework" \
    -S "$base/src/main/res" "${res_args[@]}" \
    --min-sdk-version 24 --target-sdk-version 34 \
    --custom-package "${packages[0]}" --extra-packages "$extra" \
    -J "$target/generated-sources/r" \
    -F "$target/resources.ap_"
