#!/usr/bin/env bash
# Android build steps that Maven lacks: unpacks the AARs that Maven copied to TARGET/aars (main) and
# TARGET/test-aars (tests), puts their classes on the class paths, makes R for the app and for each library
# that has R symbols with Debian's aapt, and links the resources where Robolectric loads them.
# Usage: scripts/aapt.sh TARGET
set -euo pipefail
target=$(realpath "$1")
top=$(pwd)
res=(-S src/main/res)
packages=()
for aar in "$target"/aars/*.aar "$target"/test-aars/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && unzip -q "$aar" -d "$dir"
  case $aar in
    */test-aars/*) unzip -qo "$dir/classes.jar" -d "$target/test-classes"; continue ;;
    *) unzip -qo "$dir/classes.jar" -d "$target/classes" ;;
  esac
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  [ -s "$dir/R.txt" ] && packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
done
mkdir -p "$target/generated-sources/r" "$target/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -M src/main/AndroidManifest.xml "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.selnenix.jenifer
PROPS
