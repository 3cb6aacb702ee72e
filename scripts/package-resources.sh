#!/usr/bin/env bash
# Maven runs this before compiling. It unpacks the AARs that Maven copied to target/aar, puts
# their classes in target/classes (as an apk carries its libraries' classes), packages the
# app's resources with Capacitor's and the AARs' into target/resources.ap_ with Debian's aapt,
# and writes the R class of each library package that reads one.
set -euo pipefail
cd "$(dirname "$0")/.."
capacitor=node_modules/@capacitor/android/capacitor/src/main
rm -rf target/aars target/assets target/r target/generated-sources/r
mkdir -p target/aars target/assets target/r
resources=(-S src/main/res -S "$capacitor/res")
packages=(com.getcapacitor.android)
for aar in target/aar/*.aar; do
  dir=target/aars/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  unzip -qo "$dir/classes.jar" -d target/classes
  if [ -d "$dir/res" ]; then
    # aapt 1 rejects <id name="x"/>.
    find "$dir/res" -name '*.xml' -exec sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' {} +
    resources+=(-S "$dir/res")
  fi
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
  # The first commit holds androidx.viewpager's R.
  if [ -s "$dir/R.txt" ] && [ "$package" != androidx.viewpager ]; then
    packages+=("$package")
  fi
done
for aar in target/test-aar/*.aar; do
  unzip -qo "$aar" classes.jar -d "target/aars/$(basename "$aar" .aar)"
  unzip -qo "target/aars/$(basename "$aar" .aar)/classes.jar" -d target/test-classes
done
cp -r "$capacitor/assets/." src/main/assets/. target/assets/
aapt package -f -M src/main/AndroidManifest.xml "${resources[@]}" --auto-add-overlay \
  -I /usr/share/android-framework-res/framework-res.apk -A target/assets \
  -F target/resources.ap_ -J target/r
for package in "${packages[@]}"; do
  mkdir -p "target/generated-sources/r/${package//.//}"
  sed "s/^package .*;/package $package;/" target/r/R.java > "target/generated-sources/r/${package//.//}/R.java"
done
