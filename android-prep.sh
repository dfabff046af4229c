#!/usr/bin/env bash
# Android build step for a Maven build without Gradle/AGP; pom.xml runs it in generate-sources,
# after maven-dependency-plugin has written the paths of all .aar dependencies to target/aars.txt.
#  1. Unpacks each AAR to target/aar/NAME/ and extracts its classes.jar (+ libs/*.jar) into
#     target/classes, which is on the compile and the test classpath.
#  2. aapt compiles src/main/res, src/main/assets and the AARs' res/ into target/resources.ap_
#     (Robolectric loads it, see src/test/resources/com/android/tools/test_config.properties) and
#     writes R.java for the app (package $1) and for every AAR that has an R.txt, except androidx.core,
#     whose R class is src/main/java/androidx/core/R.java (its ids are pinned in res/values/public.xml).
# Needs: apt-get install aapt android-framework-res unzip
set -euo pipefail
R_PACKAGE=${1:?usage: android-prep.sh R_PACKAGE}
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk   # Android 10 (API 29) resources
command -v aapt >/dev/null && command -v unzip >/dev/null && [ -f $FRAMEWORK ] ||
  { echo "android-prep.sh: run: apt-get install aapt android-framework-res unzip" >&2; exit 1; }
cd "$(dirname "$0")"
T=${PREP_TARGET:-target}
mkdir -p $T/classes $T/aar $T/generated-sources/r
res=(-S src/main/res) pkgs=() assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)

IFS=: read -r -a aars < $T/aars.txt || true
for aar in "${aars[@]}"; do
  d=$T/aar/$(basename "$aar" .aar)
  if [ ! -d "$d" ]; then
    rm -rf "$d.tmp"; unzip -q "$aar" -d "$d.tmp"
    # aapt v1 does not know <id name=".."/> (aapt2 syntax)
    find "$d.tmp" -path '*/res/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    mv "$d.tmp" "$d"
  fi
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d $T/classes; fi
  done
  if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
    if [ "$p" != androidx.core ]; then pkgs+=("$p"); fi
  fi
done

rm -rf $T/aapt && mkdir -p $T/aapt
extra=(); if [ ${#pkgs[@]} -gt 0 ]; then extra=(--extra-packages "$(printf "%s\n" "${pkgs[@]}" | sort -u | paste -sd:)"); fi
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" "${assets[@]}" \
  -I $FRAMEWORK --custom-package "$R_PACKAGE" "${extra[@]}" -J $T/aapt -F $T/resources.ap_

# Replace an R.java only when it changed, so an unchanged build does not recompile everything.
(cd $T/aapt && find . -name R.java) | while read -r f; do
  if ! cmp -s "$T/aapt/$f" "$T/generated-sources/r/$f"; then
    mkdir -p "$(dirname "$T/generated-sources/r/$f")"; cp "$T/aapt/$f" "$T/generated-sources/r/$f"
  fi
done
