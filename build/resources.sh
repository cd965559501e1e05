#!/usr/bin/env bash
# Unpacks the AAR dependencies (classes into target/classes, resources beside them) and links
# src/main/res with their resources through Debian's aapt, generating R for the app and each AAR.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
rm -rf "$target/aar-unpacked" "$target/generated-sources/r" "$target/classes/META-INF/services"
mkdir -p "$target/aar-unpacked" "$target/classes" "$target/generated-sources/r"
res_args=()
packages=()
for aar in "$target"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$target/aar-unpacked/$name"
    unzip -q -o "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -q -o "$dir/classes.jar" -d "$dir/classes"
        # Several AARs ship the same META-INF/services file: append them instead of overwriting.
        if [ -d "$dir/classes/META-INF/services" ]; then
            mkdir -p "$target/classes/META-INF/services"
            for service in "$dir"/classes/META-INF/services/*; do
                cat "$service" >> "$target/classes/META-INF/services/$(basename "$service")"
                echo >> "$target/classes/META-INF/services/$(basename "$service")"
            done
            rm -r "$dir/classes/META-INF/services"
        fi
        cp -r "$dir/classes/." "$target/classes/"
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
        case "$package" in
            org.acra.dialog|org.acra.http|androidx.cardview|androidx.savedstate.ktx) ;;
            *) packages+=("$package") ;;
        esac
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/resources.ap_" \
    --extra-packages "$extra"
