#!/bin/bash
# Unpacks the AARs that Maven copied to target/aars, then makes R and target/resources.ap_
# from src/main/res and every library's res with Debian's aapt, and tells Robolectric where
# the merged resources are (com/android/tools/test_config.properties on the test class path).
set -e
FRAMEWORK_RES="$1"
rm -rf target/aar target/generated-sources/r
mkdir -p target/aar target/generated-sources/r target/test-classes/com/android/tools
RES_ARGS=()
PACKAGES=()
for aar in target/aars/*.aar; do
  name=$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "target/aar/$name"
  if [ -d "target/aar/$name/res" ]; then
    RES_ARGS+=(-S "target/aar/$name/res")
    PACKAGES+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "target/aar/$name/AndroidManifest.xml" | head -1)")
  fi
done
EXTRA=$(IFS=:; echo "${PACKAGES[*]}")
mkdir -p src/main/assets
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${RES_ARGS[@]}" \
  -A src/main/assets -I "$FRAMEWORK_RES" -J target/generated-sources/r \
  --extra-packages "$EXTRA" -F target/resources.ap_
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=src/main/AndroidManifest.xml
android_resource_apk=target/resources.ap_
android_merged_assets=src/main/assets
android_custom_package=at.quatevo.android
PROPS
