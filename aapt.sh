#!/usr/bin/env bash
# Compila os recursos do app e das AARs com o aapt do Debian e põe as classes das AARs no classpath.
# Uso (pelo pom.xml): aapt.sh <target> <pasta dos R gerados>
set -euo pipefail
alvo=$1
gerados=$2
raiz=$(cd "$(dirname "$0")" && pwd)

rm -rf "$alvo/aar-x" "$gerados"
mkdir -p "$alvo/aar-x" "$gerados" "$alvo/classes"
recursos=()
pacotes=()
for aar in "$alvo"/aar/*.aar; do
    pasta="$alvo/aar-x/$(basename "$aar" .aar)"
    mkdir -p "$pasta"
    unzip -q -o "$aar" -d "$pasta"
    for jar in "$pasta"/classes.jar "$pasta"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$alvo/classes"
    done
    pacote=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$pasta/AndroidManifest.xml" | head -n 1)
    pacotes+=("$pacote")
    if [ -d "$pasta/res" ]; then
        # O aapt 1 não entende o <id name="x"/> do AAPT2.
        find "$pasta/res" -path '*/values*' -name '*.xml' \
            -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
        recursos+=(-S "$pasta/res")
    fi
done

extras=$(IFS=:; echo "${pacotes[*]}")
aapt package -f -m --auto-add-overlay --no-crunch \
    -M "$raiz/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S "$raiz/src/main/res" "${recursos[@]}" \
    -F "$alvo/resources.ap_" -J "$gerados" \
    --custom-package androidx.appcompat --extra-packages "$extras"
