#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs that maven-dependency-plugin copied, puts their
# classes on the class paths, links the app's and the libraries' resources with Debian's aapt into
# the apk Robolectric reads, compiles the R classes and writes Robolectric's test config.
set -e
cd "$(dirname "$0")/.."
t=$PWD/target
rm -rf "$t/aar/x" "$t/gen"
mkdir -p "$t/aar/x" "$t/gen" "$t/classes" "$t/test-classes/com/android/tools"
res=() pkgs=com.alnelor.guardian
for aar in "$t"/aar/test/*.aar; do
  name=$(basename "$aar" .aar) out=$t/classes
  [ -e "$t/aar/main/$name.aar" ] || out=$t/test-classes
  unzip -qo "$aar" -d "$t/aar/x/$name"
  for jar in "$t/aar/x/$name"/classes.jar "$t/aar/x/$name"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qqo "$jar" -x 'META-INF/*' -d "$out"
  done
  r=$t/aar/x/$name/res
  [ "$out" = "$t/classes" ] && [ -d "$r" ] && [ -n "$(ls "$r")" ] || continue
  # aapt 10 predates some resource syntax of these libraries: rewrite it to older forms.
  rm -rf "$r"/*-v3?
  find "$r" -path '*/values*' -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' \
    -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
    -e 's#<attr format="[^"]*" (name="android:)#<attr \1#g' \
    -e 's#<dimen name="([^"]*)">([0-9.]+%)</dimen>#<item type="dimen" format="fraction" name="\1">\2</item>#g' {} +
  find "$r" -name '*.xml' -not -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
  res+=(-S "$r")
  pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$t/aar/x/$name/AndroidManifest.xml")
done
# foregroundServiceType="camera" is API 30, newer than Debian's framework-res: aapt gets a copy without it.
sed 's/ android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml > "$t/aar/x/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay -M "$t/aar/x/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  -J "$t/gen" --extra-packages "$pkgs" -F "$t/resources.ap_"
javac -nowarn -d "$t/classes" $(find "$t/gen" -name R.java)
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.alnelor.guardian
PROPS
