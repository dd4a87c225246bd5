#!/usr/bin/env bash
# Called by Maven in generate-sources with the build folder: unpacks the support library's AARs
# (their classes into target/classes), compiles the manifest and resources with aapt into R and
# resources.ap_, and points Robolectric at them through test_config.properties.
set -euo pipefail
target=$1
root=$(cd "$(dirname "$0")/.." && pwd)
classes=$target/classes
gen=$target/generated-sources/r
mkdir -p "$classes" "$target/aar-unpacked" "$gen" "$target/test-classes/com/android/tools"
res_args=()
pkgs=
for aar in "$target"/aar/*.aar; do
  dir=$target/aar-unpacked/$(basename "$aar" .aar)
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -o -q "$aar" -d "$dir"
  fi
  # unzip says 11 when the jar has no META-INF to leave out
  if [ -f "$dir/classes.jar" ]; then unzip -o -q "$dir/classes.jar" -d "$classes" -x "META-INF/*" || [ $? -eq 11 ]; fi
  if [ -d "$dir/res" ]; then
    res_args+=(-S "$dir/res")
    pkgs+=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1):
  fi
done
rm -rf "$gen"; mkdir -p "$gen"
aapt package -f -m --auto-add-overlay -J "$gen" -M "$root/src/main/AndroidManifest.xml" \
  -S "$root/src/main/res" "${res_args[@]}" -A "$root/src/main/assets" \
  --extra-packages "${pkgs%:}" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$target/resources.ap_"
# The first commit keeps its own com.norvelia.Manifest.
rm -f "$gen/com/norvelia/Manifest.java"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.norvelia
PROPS
