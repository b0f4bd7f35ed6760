#!/bin/sh
# AARs copied to $T/aar -> classes into $T/classes, aapt -> R.java + resources apk,
# and the config file through which Robolectric finds them.
set -eu
T=${1:-target}
case "$T" in /*) ;; *) T=$PWD/$T ;; esac
FW=/usr/share/android-framework-res/framework-res.apk
CFG=$T/test-classes/com/android/tools/test_config.properties
mkdir -p $T/tmp
if [ -f $T/app.ap_ ] && [ -f $CFG ] && [ -z "$(find src/main/res src/main/AndroidManifest.xml $T/aar "$0" -newer $T/app.ap_ | head -n 1)" ]; then
  exit 0
fi
mkdir -p $T/classes $T/generated-sources/r ${CFG%/*}
res="" pkgs=""
for a in $T/aar/*.aar; do
  d=${a%.aar}
  rm -rf "$d"; unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d $T/classes; fi
  done
  if [ -d "$d/res" ]; then
    # aapt2-only syntax in newer AARs: <id name="x"/> -> <item type="id" name="x"/>
    find "$d/res" -path '*/values*/*.xml' -exec sed -i 's/<id name=/<item type="id" name=/' {} +
    res="$res -S $d/res"
  fi
  if [ -s "$d/R.txt" ]; then   # library code uses its own R class: generate one for it
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
  fi
done
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res $res \
  -I $FW -J $T/generated-sources/r --extra-packages "${pkgs#:}" \
  -F $T/app.ap_
cat > $CFG <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/app.ap_
android_custom_package=com.quarero.dcdz
PROPS
