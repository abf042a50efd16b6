#!/usr/bin/env bash
# Android build steps Maven can't do by itself; run by exec-maven-plugin in generate-sources,
# after maven-dependency-plugin copied the AARs to target/aar/<scope>/*.aar.
#  1. unzip each AAR; its classes.jar (+ libs/*.jar) -> target/classes (compile/runtime scope)
#     or target/test-classes (test scope, e.g. androidx.test:monitor from Robolectric)
#  2. Debian's aapt, one run: R.java for the app package and for every AAR package that has
#     resources, plus the binary resources apk (manifest + res + assets) Robolectric loads
#  3. com/android/tools/test_config.properties for Robolectric
set -euo pipefail
cd "$(dirname "$0")"
T=${1:-$PWD/target}
MANIFEST=$PWD/src/main/AndroidManifest.xml
FW=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null || [ ! -f "$FW" ]; then
  echo "aapt.sh: needs: apt-get install -y aapt android-framework-res unzip" >&2; exit 1
fi
pkg_of() { sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$1" | head -n1; }

# 1. AARs
res=(-S "$PWD/src/main/res")   # first -S wins: the app's resources override the libraries'
pkgs=()
for scope in compile runtime test; do
  out=$T/classes; [ "$scope" = test ] && out=$T/test-classes
  mkdir -p "$out"
  for aar in "$T/aar/$scope"/*.aar; do
    [ -f "$aar" ] || continue
    d=${aar%.aar}; rm -rf "$d"
    unzip -qo "$aar" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -d "$out"; fi
    done
    [ "$scope" = test ] && continue
    if [ -d "$d/res" ]; then
      # aapt (v1) doesn't know aapt2's <id name="x"/> shorthand (lifecycle, savedstate use it)
      find "$d/res" -path '*/values*/*.xml' -exec sed -i 's|<id name="\([^"]*\)"[[:space:]]*/>|<item name="\1" type="id"/>|g' {} +
      res+=(-S "$d/res")
    fi
    [ -s "$d/R.txt" ] && pkgs+=("$(pkg_of "$d/AndroidManifest.xml")")
  done
done

# 2. resources
assets=(); [ -d src/main/assets ] && assets=(-A "$PWD/src/main/assets")
rm -rf "$T/generated-sources/aapt"; mkdir -p "$T/generated-sources/aapt" "$T/aapt"
aapt package -f -m --auto-add-overlay \
  -M "$MANIFEST" -I "$FW" "${res[@]}" "${assets[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$T/generated-sources/aapt" -F "$T/aapt/resources.ap_"

# 3. Robolectric 4.18.1 reads exactly these 3 keys; assets are read from the apk.
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$T/aapt/resources.ap_
android_custom_package=$(pkg_of "$MANIFEST")
PROPS
