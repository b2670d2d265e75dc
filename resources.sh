#!/usr/bin/env bash
# Build step that Maven runs before compiling: puts the AndroidX AARs' classes on the class path,
# links src/main/res with their resources through Debian's aapt into target/resources.ap_, writes
# the libraries' R classes (the app's own R.java is kept) and tells Robolectric where all this is.
set -euo pipefail
t=target
res=()
pkgs=()
for aar in $t/aar/main/*.aar $t/aar/test/*.aar; do
  d=${aar%.aar}
  out=$t/classes
  case $aar in $t/aar/test/*) out=$t/test-classes ;; esac
  rm -rf "$d"
  unzip -qo "$aar" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$out"; fi
  [ "$out" = $t/classes ] || continue
  pkgs+=("$(grep -o ' package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
  if [ -d "$d/res" ]; then
    # aapt v1 takes an id only as <item type="id"/>.
    find "$d/res" -path '*/values*/*.xml' -exec sed -i 's#<id name="\([^"]*\)"\s*/>#<item name="\1" type="id"/>#g' {} +
    res+=(-S "$d/res")
  fi
done

# android:lStar (API 31) is the one attribute that the API 29 framework-res.apk lacks.
mkdir -p $t/lstar/res/values
echo '<manifest package="android"/>' > $t/lstar/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' \
  > $t/lstar/res/values/public.xml
aapt package -f -x -M $t/lstar/AndroidManifest.xml -S $t/lstar/res -F $t/lstar.apk

pkgs=($(printf '%s\n' "${pkgs[@]}" | sort -u))
extra=$(IFS=:; echo "${pkgs[*]:1}")
mkdir -p $t/generated-sources/r
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -I $t/lstar.apk -S src/main/res "${res[@]}" \
  --custom-package "${pkgs[0]}" --extra-packages "$extra" -J $t/generated-sources/r -F $t/resources.ap_ \
  2> $t/aapt.log || { cat $t/aapt.log; exit 1; }

mkdir -p $t/test-classes/com/android/tools
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.daldavik.app\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/resources.ap_" > $t/test-classes/com/android/tools/test_config.properties
