#!/usr/bin/env bash
# Puts the AARs' classes on the class paths and makes R and the resource apk with Debian's aapt.
# Called by Maven at generate-sources with the framework-res.apk to link against.
set -euo pipefail
cd "$(dirname "$0")"
framework=$1
t=target
mkdir -p $t && exec 9>$t/.res-lock && flock 9
mkdir -p $t/classes $t/test-classes/com/android/tools $t/generated-sources/r $t/aar-x
packages=()
res=()
for scope in main test; do
  out=$t/classes; [ $scope = test ] && out=$t/test-classes
  for aar in $t/aars/$scope/*.aar; do
    [ -e "$aar" ] || continue
    dir=$t/aar-x/$(basename "$aar" .aar)
    rm -rf "$dir" && mkdir -p "$dir" && (cd "$dir" && jar xf "$OLDPWD/$aar")
    for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -e "$j" ] && (cd $out && jar xf "$OLDPWD/$j")
    done
    rm -rf $out/META-INF
    [ $scope = main ] || continue
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      # aapt v1 reads no <id name=.../> in values
      find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
      res+=(-S "$dir/res")
    fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && packages+=("$pkg")
  done
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I "$framework" -J $t/generated-sources/r --extra-packages "$extra" -F $t/resources.ap_
echo "android_resource_apk=$PWD/$t/resources.ap_" > $t/test-classes/com/android/tools/test_config.properties
