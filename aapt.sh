#!/bin/sh
# Unpacks each AAR's classes onto the class path and links the app's res/ with the AARs' res/ into R.
set -e
cd "$(dirname "$0")"
T=target
mkdir -p $T/classes $T/generated-sources/r $T/aar-x
RES="-S src/main/res"
PKGS=""
for aar in $T/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar-x/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && (cd "$dir" && unzip -qo "../../../$aar")
  fi
  [ -f "$dir/classes.jar" ] && (cd $T/classes && unzip -qo "../aar-x/$name/classes.jar" -x 'META-INF/*')
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && RES="$RES -S $dir/res"
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && PKGS="$PKGS:$pkg"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $RES \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages "${PKGS#:}"
