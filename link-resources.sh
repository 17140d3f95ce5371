#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied to
# target/aars, puts their classes into target/classes, links the app's and the AARs' resources
# with Debian's aapt into the resource apk that Robolectric reads, and generates the AARs' R
# classes. The app's own R is the tracked src/main/java/com/torrerio/tocmobile/R.java.
set -euo pipefail
cd "$(dirname "$0")"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar $T/gen
mkdir -p $T/aar $T/classes $T/gen/com/imagepicker $T/test-classes/com/android/tools

resdirs=(-S src/main/res)
packages=()
for aar in $T/aars/*.aar; do
  dir=$T/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then
    unzip -qo "$dir/classes.jar" -d $T/classes
  fi
  if [ -d "$dir/res" ]; then
    # aapt1 rejects <id name="x"/> in values files
    find "$dir/res" -path '*/values*' -name '*.xml' -exec \
      sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
    resdirs+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  "${resdirs[@]}" -I $FRAMEWORK --extra-packages "$extra" -J $T/gen -F $T/resources.ap_
rm $T/gen/com/torrerio/tocmobile/R.java

# com.imagepicker.VideoMetadata, from the npm package react-native-image-picker
[ -d node_modules/react-native-image-picker ] || npm ci --legacy-peer-deps --ignore-scripts --no-audit --no-fund
cp node_modules/react-native-image-picker/android/src/main/java/com/imagepicker/{VideoMetadata,Metadata}.java \
  $T/gen/com/imagepicker/

cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.torrerio.tocmobile
EOF
