#!/usr/bin/env bash
# Puts the AARs' classes on Maven's class paths and makes R classes and the resource table with
# Debian's aapt (packages aapt and android-framework-res), for the app and every AAR.
set -euo pipefail
cd "$(dirname "$0")/.."
target=$PWD/target
work=$target/aar-work
rm -rf "$work" "$target/generated-sources/r"
mkdir -p "$work/res" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

# extract AAR DEST: its classes.jar and libs/*.jar into DEST
extract() {
  local name dir
  name=$(basename "$1" .aar)
  dir=$work/unpacked/$name
  mkdir -p "$dir"
  unzip -q -o "$1" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$2"
  done
  return 0
}

packages=()
for aar in "$target"/aars/main/*.aar; do
  extract "$aar" "$target/classes"
  dir=$work/unpacked/$(basename "$aar" .aar)
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  if [ -d "$dir/res" ]; then
    cp -r "$dir/res" "$work/res/$(basename "$aar" .aar)"
  fi
done
for aar in "$target"/aars/test/*.aar; do
  [ -f "$target/aars/main/$(basename "$aar")" ] || extract "$aar" "$target/test-classes"
done

# aapt v1 knows neither <id name="x"/> nor android:lStar (API 31, newer than framework-res).
find "$work/res" -name '*.xml' -path '*values*' -print0 | xargs -0 sed -i \
  -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' \
  -e 's/<attr name="android:lStar"\s*\/>/<attr name="android_lStar" format="float"\/>/g'

resdirs=()
for dir in "$work"/res/*; do resdirs+=(-S "$dir"); done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${resdirs[@]}" \
  --extra-packages "$extra" \
  -J "$target/generated-sources/r" -F "$target/obleria.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/obleria.ap_
android_custom_package=com.obleria.phone
EOF
