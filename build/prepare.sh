#!/bin/bash
# Run by Maven (pom.xml, generate-sources): fetches Capacitor from npm, opens the AARs,
# makes the resource apk and the R classes with aapt, and the update stub's certificate.
set -euo pipefail
t=target
cap=node_modules/@capacitor/android/capacitor/src/main
[ -d $cap ] || npm ci --no-audit --no-fund
res=() pkgs=()
for aar in $t/aars/*.aar; do
    d=$t/aar/$(basename "$aar" .aar)
    rm -rf "$d" && mkdir -p "$d" && unzip -qo "$aar" -d "$d"
    [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d $t/classes
    if [ -d "$d/res" ]; then
        # aapt 1 knows neither <id name=".."/> nor API 31's attributes
        rm -rf "$d"/res/*-v31
        find "$d/res" -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)" */>#<item type="id" name="\1"/>#g' {} +
        res+=(-S "$d/res")
    fi
    [ ! -s "$d/R.txt" ] || pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
done
mkdir -p $t/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S $cap/res "${res[@]}" \
    -A src/main/assets -A $cap/assets -I /usr/share/android-framework-res/framework-res.apk \
    -J $t/generated-sources/r --custom-package com.getcapacitor.android \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $t/app.ap_
[ -f $t/stub.p12 ] || keytool -genkeypair -alias shellvendor -keyalg RSA -validity 3650 -dname CN=shellvendor.example \
    -ext SAN=dns:shellvendor.example -storetype PKCS12 -keystore $t/stub.p12 -storepass changeit
