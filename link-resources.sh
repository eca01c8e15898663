#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the AARs in target/aar, puts their classes
# on the class path (androidx.test's on the test class path), and links the app's, Capacitor's and
# the AARs' resources with Debian's aapt into target/app.ap_ and the libraries' R classes.
set -euo pipefail
cap=node_modules/@capacitor/android/capacitor/src/main
res=(-S src/main/res -S $cap/res) pkgs=()
for aar in target/aar/*.aar; do
  dir=${aar%.aar}
  mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  case $aar in *monitor*|*espresso*) out=target/test-classes ;; *) out=target/classes ;; esac
  [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d "$out"
  pkgs+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  [ -d "$dir/res" ] || continue
  # aapt v1 knows neither the <id name=""/> shorthand nor android:lStar (API 31).
  find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' \
    -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
  res+=(-S "$dir/res")
done
rm -rf target/assets && mkdir -p target/assets target/generated-sources/r target/test-classes/com/android/tools
cp -r $cap/assets/. src/main/assets/. target/assets/
aapt package -f -M src/main/AndroidManifest.xml "${res[@]}" -A target/assets \
  -I /usr/share/android-framework-res/framework-res.apk -m --auto-add-overlay --non-constant-id \
  --custom-package com.getcapacitor.android --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J target/generated-sources/r -F target/app.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" \
  "$PWD/target/app.ap_" >target/test-classes/com/android/tools/test_config.properties
