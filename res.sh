#!/bin/sh
# Unpacks the AAR dependencies copied to target/aar, puts their classes on the class path and
# compiles all resources with Debian's aapt into target/resources.ap_ and the R classes of every R package.
set -e
t=target
S=""; P="com.ixriza.sdk.user.base:com.ixriza.sdk.social:com.ixriza.ctk:com.ixriza.sdk.push.base:com.ixriza.sdk.component.pictureselector"
for a in $t/aar/*.aar; do
  d=${a%.aar}; mkdir -p $d; (cd $d && jar xf ../$(basename $a))
  if [ -d $d/res ]; then
    [ -f $d/res/values/values.xml ] && sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' $d/res/values/values.xml
    S="$S -S $d/res"
  fi
  P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)"
  [ -f $d/classes.jar ] && (mkdir -p $t/aar-classes && cd $t/aar-classes && jar xf ../../$d/classes.jar)
done
mkdir -p $t/generated-sources/r
aapt package -f -m --auto-add-overlay --non-constant-id -J $t/generated-sources/r -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res $S --extra-packages $P -F $t/resources.ap_
mkdir -p $t/classes && cp -r $t/aar-classes/. $t/classes/
mkdir -p $t/test-classes/com/android/tools
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=and.onemt.war.ar\n' "$PWD/$t/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > $t/test-classes/com/android/tools/test_config.properties
