#!/bin/bash
# Run by pom.xml at generate-sources: unpacks the AARs copied to $T/aar (main) and $T/aar-all (main + test),
# puts their classes on the class path and makes R classes and the resource package $T/app.ap_ with aapt v1.
set -euo pipefail
T=${1:-target}; U=$T/aar-unpacked
rm -rf "$U" "$T/generated-sources/r"; mkdir -p "$U" "$T/classes" "$T/test-classes" "$T/generated-sources/r"
args=(-S src/main/res); pkgs=()
[ -d src/main/assets ] && args+=(-A src/main/assets)
for f in "$T"/aar-all/*.aar; do
  n=$(basename "$f" .aar); d=$U/$n; out=$T/test-classes
  unzip -qo "$f" -d "$d"
  [ -f "$T/aar/$n.aar" ] && out=$T/classes
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$out"; done
  if [ "$out" = "$T/classes" ] && [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    find "$d/res" -name '*.xml' -exec sed -i -E -e 's#<id name="([^"]+)" */>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
    args+=(-S "$d/res"); pkgs+=("$(grep -o '[[:space:]]package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${args[@]}" \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" -J "$T/generated-sources/r" -F "$T/app.ap_"
