#!/usr/bin/env bash
# Android build steps that Maven has no plugin for (run by exec-maven-plugin in generate-sources):
# unpacks the AARs' classes into the class output folders, links src/main/res with the AARs'
# resources through Debian's aapt into R classes and the resource APK, checks that aapt gives the
# ids of the committed R.java, and writes Robolectric's test_config.properties.
set -euo pipefail
FRAMEWORK_RES="$1"
cd "$(dirname "$0")/.."
T=target
rm -rf $T/aar-x $T/generated-sources/r
mkdir -p $T/aar-x $T/classes $T/test-classes $T/generated-sources/r
res_args=()
packages=()
for aar in $T/aars/all/*.aar; do
  name=$(basename "$aar" .aar)
  x=$T/aar-x/$name
  unzip -q -o "$aar" -d "$x"
  # Test-only AARs go to the test class path, the others to the main one.
  if [ -f "$T/aars/main/$name.aar" ]; then out=$T/classes; else out=$T/test-classes; fi
  for jar in "$x/classes.jar" "$x"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qq -o "$jar" -d "$out" -x 'META-INF/MANIFEST.MF'
  done
  if [ "$out" = "$T/classes" ] && [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ]; then
    # aapt v1 reads neither <id name=".."/> nor the API 31 attribute android:lStar.
    find "$x/res" -name '*.xml' -path '*values*' -exec sed -i \
      -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' \
      -e 's#android:lStar#android_lStar#g' {} +
    res_args+=(-S "$x/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK_RES" \
  -S src/main/res "${res_args[@]}" --extra-packages "$extra" \
  -J $T/generated-sources/r -F $T/resources.ap_
# The committed R.java is the project's own; aapt must agree with each of its ids.
gen=$T/generated-sources/r/schedule/felizius/R.java
ids() { sed -n -e 's/.*class \([a-z]*\) .*/\1/p' -e 's/.* int \([A-Za-z_0-9]*\) *= *\(0x[0-9a-f]*\);.*/ \1=\2/p' "$1" |
  awk '/^ /{print t"."substr($0,2); next} {t=$0}' | sort; }
ids src/main/java/schedule/felizius/R.java > $T/r-committed.txt
ids "$gen" > $T/r-aapt.txt
missing=$(comm -23 $T/r-committed.txt $T/r-aapt.txt)
if [ -n "$missing" ]; then echo "aapt ids differ from R.java: $missing" >&2; exit 1; fi
rm "$gen"
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=schedule.felizius
PROPS
