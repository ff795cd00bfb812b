#!/usr/bin/env bash
# Maven's generate-sources step: puts the AARs' classes on the class paths (test-only AARs on the
# test class path), has aapt make R for the app and the support libraries and the resource table,
# and writes the properties that tell Robolectric where they are.
set -e
T=target
mkdir -p $T/aar-unpacked $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
res=(); pkgs=()
for kind in main test; do
  for aar in $T/aars/$kind/*.aar; do
    [ -e "$aar" ] || continue
    d=$T/aar-unpacked/$(basename "$aar" .aar)
    rm -rf "$d"; unzip -qo "$aar" -d "$d"
    out=$T/classes; [ $kind = test ] && out=$T/test-classes
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      # support-v4's classes.jar holds only META-INF: unzip says 11, nothing matched
      [ -e "$jar" ] && { unzip -qqo "$jar" -x 'META-INF/*' -d $out || [ $? = 11 ]; }
    done
    [ $kind = main ] || continue
    [ -d "$d"/res ] && res+=(-S "$d"/res)
    pkg=$(grep -o 'package="[^"]*"' "$d"/AndroidManifest.xml | cut -d'"' -f2)
    # Volley's R is in the sources already
    if [ -s "$d"/R.txt ] && [ "$pkg" != com.android.volley ]; then pkgs+=("$pkg"); fi
  done
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
  --custom-package com.torrilix.app --extra-packages "$extra" -F $T/resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.torrilix.app\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/resources.ap_" > $T/test-classes/com/android/tools/test_config.properties
