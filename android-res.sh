#!/usr/bin/env bash
# Unpacks the aar libraries (classes into target/classes, res/ for aapt), then runs Debian's aapt to
# make R for the app and every library, the binary resources (resources.ap_) and Robolectric's
# test_config.properties. Called by the pom in generate-sources with the build directory.
set -euo pipefail
base=$(cd "$(dirname "$0")" && pwd)
target=$1
framework=/usr/share/android-framework-res/framework-res.apk
app_package=com.ReallyApps.music.player.videoplayer
mkdir -p "$target/aar" "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
res_args=(-S "$base/src/main/res")
packages=()
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$target/aar/$name"
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir"
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$target/classes"
    for jar in "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"
    done
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
# Test-only aars (androidx.test's monitor, for Robolectric): classes only, onto the test class path.
for aar in "$target"/test-aars/*.aar; do
  if [ ! -f "$target/aars/$(basename "$aar")" ]; then
    unzip -qo "$aar" classes.jar -d "$target/test-aar"
    unzip -qo "$target/test-aar/classes.jar" -d "$target/test-classes"
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" \
  -I "$framework" -J "$target/generated-sources/r" \
  --custom-package "$app_package" --extra-packages "$extra" \
  -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=$app_package
PROPS
