#!/usr/bin/env bash
# Maven runs this before compiling (pom.xml, generate-sources). It unpacks the AARs that the
# dependency plugin copied to target/aar and target/test-aar, puts their classes on the class
# path, and links the app's resources with the libraries' through Debian's aapt: the libraries'
# R classes go to target/generated-sources/r and the resource APK that Robolectric reads to
# target/resources.ap_. The app keeps its hand-written R.java; res/values/public.xml gives its
# resources the same ids.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target
rm -rf "$out/aar-unpacked" "$out/generated-sources/r"
mkdir -p "$out/aar-unpacked" "$out/classes" "$out/test-classes" "$out/generated-sources/r"
resources=() packages=()
for aar in "$out"/aar/*.aar "$out"/test-aar/*.aar; do
    dir="$out/aar-unpacked/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$dir"
    classes="$out/classes"
    case "$aar" in */test-aar/*) classes="$out/test-classes" ;; esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes" -x 'META-INF/*'
    done
    [ -d "$dir/res" ] || continue
    # aapt (v1) rejects aapt2's short id items and does not know API 31's android:lStar, which
    # becomes a local attribute with the same R field name.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
        -e 's|<id name=|<item type="id" name=|g' \
        -e 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|g' {} +
    resources+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${resources[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$out/generated-sources/r" -F "$out/resources.ap_"
rm "$out/generated-sources/r/de/privario/app/R.java"
# Robolectric's binary resource mode reads these from the test class path.
mkdir -p "$out/test-classes/com/android/tools"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$out/resources.ap_
android_custom_package=de.privario.app
PROPERTIES
