#!/usr/bin/env bash
# Makes R for com.formula.news7 and the libraries with Debian's aapt, packs res and assets into
# target/android/resources.ap_ (read by Robolectric) and puts the AARs' classes on the class path.
set -euo pipefail
framework=$1
t=target
rm -rf $t/aar-res $t/generated-sources/r
mkdir -p $t/aar $t/aar-res $t/generated-sources/r $t/android $t/classes $t/tmp
res_args=() packages=()
IFS=: read -ra aars < $t/aars.txt || true
for aar in "${aars[@]}"; do
  name=$(basename "$aar" .aar)
  dir=$t/aar/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && (cd $t/classes && jar xf "$OLDPWD/$jar" && rm -rf META-INF)
    done
  fi
  packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
  if [ -d "$dir/res" ]; then
    cp -r "$dir/res" "$t/aar-res/$name"
    # aapt v1 does not read some aapt2-only forms: rewrite them on the copies.
    find "$t/aar-res/$name" -name '*.xml' -exec sed -i \
      -e 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' \
      -e 's/\(<attr name="android:[^"]*"\) format="[^"]*"/\1/g' \
      -e 's/<attr format="[^"]*" \(name="android:[^"]*"\)/<attr \1/g' \
      -e 's/="@id\//="@+id\//g' {} +
    res_args+=(-S "$t/aar-res/$name")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
  -S src/main/res "${res_args[@]}" -A src/main/assets --extra-packages "$extra" \
  -J $t/generated-sources/r -F $t/android/resources.ap_
