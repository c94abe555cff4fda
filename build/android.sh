#!/bin/sh
# Android build steps Maven has no plugin for: unpack the AARs that maven-dependency-plugin copied,
# put their classes on the class path, make every R class with Debian's aapt and tell Robolectric
# where the manifest, resources and assets are.
set -e
cd "$(dirname "$0")/.."
ziel=target
aars=$ziel/aars
mkdir -p $ziel/classes $ziel/res $ziel/generated-sources/r $ziel/test-classes/com/android/tools
pakete=""
ressourcen=""
for aar in $aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$aars/$name
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $ziel/classes
    if [ -d "$dir/res" ]; then
      # This aapt knows neither <id name=".."/> nor android:lStar: it works on a mended copy.
      rm -rf "$ziel/res/$name" && cp -r "$dir/res" "$ziel/res/$name"
      find "$ziel/res/$name" -name '*.xml' -exec sed -i -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' \
        -e 's/ android:lStar="[^"]*"//g' -e '/<attr name="android:lStar"\s*\/>/d' {} +
    fi
  fi
  if [ -d "$ziel/res/$name" ]; then ressourcen="$ressourcen -S $ziel/res/$name"; fi
  paket=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$paket" ] && pakete="$pakete:$paket"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $ressourcen \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -F $ziel/ressourcen.ap_ -J $ziel/generated-sources/r --extra-packages "${pakete#:}"
basis=$(pwd)/$ziel
cat > $ziel/test-classes/com/android/tools/test_config.properties <<EOT
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_resource_apk=$basis/ressourcen.ap_
android_merged_assets=$(pwd)/src/main/assets
android_custom_package=de.norladex.app
EOT
