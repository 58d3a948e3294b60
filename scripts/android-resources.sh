#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, generate-sources) after maven-dependency-plugin has copied the
# AARs to target/aar/main (app) and target/aar/test (app and tests). Unpacks their classes, compiles
# the resources with Debian's aapt (v1) into R classes and target/android/resources.ap_, and writes
# Robolectric's test_config.properties. See ../shared/BUILD.md.
set -euo pipefail
cd "$(dirname "$0")/.."
PKG=com.evviro.minimalistwallpapers
FW=/usr/share/android-framework-res/framework-res.apk
T=$PWD/target
APK=$T/android/resources.ap_
CONFIG=$T/generated-test-resources/robolectric/com/android/tools/test_config.properties

# Nothing changed since the last run: keep its output (and R.java's time stamp).
if [ -f "$APK" ] && [ -f "$CONFIG" ] && [ -z "$(find src/main/res src/main/AndroidManifest.xml pom.xml \
    scripts/android-resources.sh -newer "$APK" 2>/dev/null | head -n 1)" ]; then
  exit 0
fi
command -v aapt >/dev/null && [ -f "$FW" ] || {
  echo "android-resources.sh: needs aapt and $FW: apt-get install -y aapt android-framework-res" >&2
  exit 1
}

X=$T/android/aar
rm -rf "$T/android" "$T/generated-sources/r"
mkdir -p "$X" "$T/android/ids/values" "$T/generated-sources/r" "$T/classes" "$T/test-classes" \
  "$(dirname "$CONFIG")"

res=() packages=()
for aar in "$T"/aar/test/*.aar; do
  name=$(basename "$aar" .aar)
  out=$T/test-classes
  [ -f "$T/aar/main/$name.aar" ] && out=$T/classes
  unzip -qo "$aar" -d "$X/$name"
  for jar in "$X/$name"/classes.jar "$X/$name"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
  done
  # The app's AARs with resources: each gets an R class of its own package (AARs ship none).
  if [ "$out" = "$T/classes" ] && [ -s "$X/$name/R.txt" ]; then
    packages+=("$(perl -ne 'print $1 and exit if /package="([^"]+)"/' "$X/$name/AndroidManifest.xml")")
    [ -d "$X/$name/res" ] && res+=("$X/$name/res")
  fi
done

# aapt v1 knows neither AAPT2's <id name=".."/> nor a format= on a styleable's android: attribute.
find "$X" -path '*/res/values*/*.xml' -exec perl -pi -e \
  's{<id name="([^"]+)"\s*/>}{<item type="id" name="$1"/>}g; s{<attr format="[^"]*" (name="android:)}{<attr $1}g; s{(<attr name="android:[^"]+") format="[^"]*"}{$1}g' {} +

# Order matters: the first -S wins. The app's res, then material, appcompat-resources, appcompat.
order=()
for want in material appcompat-resources appcompat; do
  for r in "${res[@]}"; do [[ $r == */$want-[0-9]*/res ]] && order+=("$r"); done
done
for r in "${res[@]}"; do [[ " ${order[*]} " == *" $r "* ]] || order+=("$r"); done

# Every @id/ named anywhere, declared once, so that forward references resolve.
{
  echo '<?xml version="1.0" encoding="utf-8"?>'
  echo '<resources>'
  grep -rhoE '@\+?id/[A-Za-z0-9_]+' src/main/res "${order[@]}" | sed 's/.*id\///' | sort -u |
    sed 's/.*/  <item type="id" name="&"\/>/'
  echo '</resources>'
} > "$T/android/ids/values/ids.xml"

args=(package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FW" -S src/main/res)
for r in "${order[@]}"; do args+=(-S "$r"); done
aapt "${args[@]}" -S "$T/android/ids" --custom-package "$PKG" \
  --extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)" \
  -J "$T/generated-sources/r" -F "$APK"

printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' \
  "$PWD/src/main/AndroidManifest.xml" "$APK" "$PKG" > "$CONFIG"
