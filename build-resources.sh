#!/usr/bin/env bash
# Run by Maven (generate-sources) after copy-dependencies has put the AARs in target/aar/<scope>/.
# Unpacks each AAR's classes into target/classes (test AARs into target/test-classes), links the
# app's and the AARs' resources with aapt into target/resources.ap_ and R.java, and points
# Robolectric at the manifest and the linked resources.
set -eu
t=$PWD/target
rm -rf "$t/aar-x" "$t/generated-sources/r"
mkdir -p "$t/aar-x" "$t/generated-sources/r" "$t/classes" "$t/test-classes/com/android/tools"
res=()
packages=
for aar in "$t"/aar/*/*.aar; do
  scope=$(basename "$(dirname "$aar")")
  dir=$t/aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  out=$t/classes
  [ "$scope" = test ] && out=$t/test-classes
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
  done
  if [ -d "$dir/res" ] && [ -n "$(ls "$dir/res")" ]; then
    # aapt 1 rejects the <id name=".."/> shorthand
    find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$dir/res")
    packages=$packages:$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" \
  -F "$t/resources.ap_" --extra-packages "${packages#:}"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=online.elsavik
EOF
