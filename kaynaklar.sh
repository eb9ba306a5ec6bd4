#!/usr/bin/env bash
# Builds the Android resources with Debian's aapt, as the Android build would: unpacks each AAR
# that Maven copied into target/aar (its classes go to target/classes), rewrites the two things in
# their res that aapt v1 rejects, then links the app's, Capacitor's and the AARs' res and assets
# into one resource apk for Robolectric and writes the R classes of the library packages.
set -e
t=target
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf $t/aar-x $t/generated-sources/r
mkdir -p $t/aar-x $t/classes $t/generated-sources/r $t/test-aar/classes
res=()
for a in $t/aar/*.jar; do unzip -qo "$a" -x 'META-INF/*' -d $t/classes; done
for a in $t/aar/*.aar $t/test-aar/*.aar; do
  d=$t/aar-x/$(basename "$a")
  unzip -qo "$a" -d "$d"
  into=$t/classes
  case $a in $t/test-aar/*) into=$t/test-aar/classes ;; esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -x 'META-INF/*' -d "$into"
  done
  if [ -d "$d/res" ] && [ $into = $t/classes ]; then
    find "$d/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
      -e 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|g' {} +
    res+=(-S "$d/res")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res -S $cap/res "${res[@]}" -A src/main/assets -A $cap/assets \
  --custom-package com.getcapacitor.android \
  --extra-packages androidx.activity:androidx.appcompat:androidx.appcompat.resources:androidx.coordinatorlayout:androidx.core:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate:androidx.startup \
  -J $t/generated-sources/r -F $t/salon.apk
