#!/bin/sh
# Unpacks each AAR's classes.jar into target/classes and makes the resource package and R
# (for the app and for every library with resources) with Debian's aapt.
set -e
cd target && mkdir -p r
S=; P=
for a in dependency/*.aar; do d=${a%.aar}; unzip -qo $a -d $d; unzip -qo $d/classes.jar -d classes
 [ -d $d/res ] && S="$S -S $d/res" && P=$P:`grep -o 'package="[^"]*' $d/AndroidManifest.xml | cut -c10-`
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $S -A ../src/main/assets \
 -I /usr/share/android-framework-res/framework-res.apk -J r -F app.ap_ --extra-packages ${P#:}
