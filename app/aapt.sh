#!/usr/bin/env bash
# Runs Debian's aapt over the app's resources and assets and the libraries' (unpacked by android-libs): R classes for the app,
# for com.ralvevo.verticaltextview and for every library package, all with the same ids, into $2; the resource apk
# and the file that tells Robolectric where it is, into $3.
set -euo pipefail
root=$1 gen=$2 out=$3
libs="$root/android-libs/target/aar-res"
framework="$root/android-libs/target/framework-res.apk"
mkdir -p "$gen" "$out/com/android/tools"
args=()
for res in "$libs"/*/res; do args+=(-S "$res"); done
packages=$( (echo com.ralvevo.verticaltextview; cat "$libs/packages.txt") | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$root/src/main/AndroidManifest.xml" \
  -S "$root/src/main/res" "${args[@]}" -A "$root/src/main/assets" -I "$framework" -J "$gen" -F "$out/resources.ap_" \
  --extra-packages "$packages"
cat > "$out/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
android_custom_package=com.ralvevo.naroureader
PROPS
