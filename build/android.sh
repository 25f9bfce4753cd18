#!/usr/bin/env bash
# Run by Maven in generate-sources: puts the classes of each AAR (copied to target/aars) into
# target/classes, links src/main/res with the AARs' resources into target/resources.ap_, and
# compiles the libraries' R classes. The app's own R is the committed one.
set -eu
cd "$(dirname "$0")/.."
out=target/aar; gen=target/generated-r
rm -rf "$out" "$gen"; mkdir -p "$out" "$gen" target/classes
res=(); packages=()
for aar in target/aars/*.aar; do
  dir=$out/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d target/classes -x 'META-INF/*'
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_ -J "$gen" \
  --extra-packages "$extra"
rm -rf "$gen/it/toscana/cfr"
javac -nowarn -d target/classes $(find "$gen" -name R.java)
