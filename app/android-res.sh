#!/usr/bin/env bash
# Compiles the app's resources and manifest with Debian's aapt (API 29 framework-res.apk) into
# target/android/resources.ap_, and the R classes of the androidx libraries that read their own resources.
# The app's R.java is hand-written in src/main/java; the one aapt writes for the app is deleted.
# usage: android-res.sh <repo root> <libs aar dir> <app target dir>
set -euo pipefail
root=$1 aars=$2 target=$3
out=$target/android libres=$target/android/lib-res gen=$target/generated-sources/aapt
rm -rf "$libres" "$gen" && mkdir -p "$libres" "$gen"
args=() packages=()
for dir in "$aars"/*/; do
  name=$(basename "$dir")
  if [ -d "$dir/res" ]; then
    cp -r "$dir/res" "$libres/$name"
    # aapt v1 knows neither the <id name=".."/> shorthand nor API 31's android:lStar.
    find "$libres/$name" -name '*.xml' -path '*/values*' -exec sed -i \
      -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' -e '/android:lStar/d' {} +
    args+=(-S "$libres/$name")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id -M "$out/AndroidManifest.xml" \
  -S "$root/src/main/res" "${args[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  -F "$out/resources.ap_" -J "$gen" --output-text-symbols "$out" --extra-packages "$extra"
rm -f "$gen/io/github/dalnotor/lichat/R.java"
