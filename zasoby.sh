#!/bin/bash
# Część budowy, którą przy Gradle robi wtyczka Androida: rozpakowuje AAR-y na ścieżkę klas,
# linkuje zasoby (Debianowe aapt2), generuje klasy R bibliotek i opisuje zasoby Robolectricowi.
set -e
T=target
CAP=node_modules/@capacitor/android/capacitor/src/main
rm -rf $T/aar-x $T/res $T/assets $T/generated-sources/r
mkdir -p $T/aar-x $T/res $T/assets $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
ZASOBY=()
# kompiluje katalog res do $T/res/<nazwa>.zip i dokłada go do linkowania (kolejność: biblioteki, Capacitor, aplikacja)
kompiluj() {
  aapt2 compile --dir "$1" -o "$T/res/$2.zip"
  ZASOBY+=(-R "$T/res/$2.zip")
}
for aar in $T/aar/*.aar; do
  d=$T/aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  klasy=$T/classes
  # AAR-y Robolectrica (tylko do testów)
  case $aar in */monitor-*|*/espresso-*) klasy=$T/test-classes ;; esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d $klasy; fi
  done
  if [ $klasy = $T/classes ] && [ -d "$d/res" ]; then kompiluj "$d/res" "${d##*/}"; fi
done
kompiluj $CAP/res capacitor
kompiluj src/main/res app
cp -r $CAP/assets/. src/main/assets/. $T/assets/
pakiety=$(grep -ho 'package="[^"]*"' $T/aar-x/*/AndroidManifest.xml | cut -d'"' -f2 | sort -u | paste -sd:)
aapt2 link -I /usr/share/android-framework-res/framework-res.apk --manifest src/main/AndroidManifest.xml \
  --auto-add-overlay "${ZASOBY[@]}" -A $T/assets \
  --stable-ids src/main/stable-ids.txt -o $T/app.apk \
  --java $T/generated-sources/r --custom-package com.getcapacitor.android --extra-packages "$pakiety"
cat > $T/test-classes/com/android/tools/test_config.properties <<KONIEC
android_resource_apk=$PWD/$T/app.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$T/assets
android_custom_package=pl.pelvoria.app
KONIEC
