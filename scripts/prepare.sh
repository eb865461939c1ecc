#!/usr/bin/env bash
# Unzips the AARs' classes into target/classes, compiles res/ with aapt, writes Robolectric's config.
set -euo pipefail
T=target
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/r-new $T/aar-x
RES=(-S src/main/res)
for a in $T/aars/*.aar; do
  d=$T/aar-x/$(basename "$a" .aar)
  if [ ! -d "$d" ]; then
    unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do if [ -f "$j" ]; then unzip -qo "$j" -d $T/classes; fi; done
  fi
  if [ -d "$d/res" ]; then RES+=(-S "$d/res"); fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${RES[@]}" --extra-packages androidx.core \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/r-new -F $T/app.ap_
# R.java is copied only when it changed, so that the sources are not recompiled on every run.
(cd $T/r-new && find . -name R.java) | while read -r f; do
  cmp -s "$T/r-new/$f" "$T/generated-sources/r/$f" || { mkdir -p "$(dirname "$T/generated-sources/r/$f")"; cp "$T/r-new/$f" "$T/generated-sources/r/$f"; }
done
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.yw.cay\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/app.ap_" > $T/test-classes/com/android/tools/test_config.properties
