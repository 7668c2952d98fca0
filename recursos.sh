#!/usr/bin/env bash
# Build step (run by Maven at generate-sources): unpacks the AARs that Maven copied to target/aar,
# compiles the app's and the libraries' resources with aapt, and writes Robolectric's test config.
set -euo pipefail
marco=$1
t=$PWD/target
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res=() paquetes=()
for tipo in main test; do
  destino=$t/classes; [ $tipo = test ] && destino=$t/test-classes
  for aar in "$t"/aar/$tipo/*.aar; do
    n=$(basename "$aar" .aar)
    [ $tipo = test ] && [ -e "$t/aar/main/$n.aar" ] && continue
    d=$t/aar-x/$n
    rm -rf "$d"; mkdir -p "$d"; (cd "$d" && jar xf "$aar")
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && (cd "$destino" && jar xf "$j"); done
    if [ -d "$d/res" ]; then
      # aapt (API 29) knows neither android:lStar nor aapt2's <id name=…/>.
      find "$d/res" -name '*.xml' -exec sed -i -e 's|<attr name="android:lStar"/>||g' \
        -e 's| android:lStar="[^"]*"||g' -e 's|<id name=|<item type="id" name=|g' {} +
      res+=(-S "$d/res")
    fi
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && [ -d "$d/res" ] && paquetes+=("$p")
  done
done
extra=$(IFS=:; echo "${paquetes[*]}")
aapt package -f -m --auto-add-overlay --no-crunch -M src/main/AndroidManifest.xml -I "$marco" \
  -S src/main/res "${res[@]}" -A src/main/assets -J "$t/generated-sources/r" -F "$t/resources.ap_" \
  --extra-packages "$extra"
# The committed R.java stays the app's R; public.xml gives it the same ids.
rm -f "$t/generated-sources/r/com/cynevex/comprasusa/R.java"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROP
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$t/resources.ap_
android_custom_package=com.cynevex.comprasusa
PROP
