#!/bin/bash
# Unpacks the AAR dependencies into the class path and has aapt build R and the resource package.
# Usage (from the project root, run by Maven in generate-sources): tools/android-prepare.sh FRAMEWORK_RES_APK
set -e
T=target
mkdir -p $T/aar/x $T/classes $T/test-classes $T/generated-sources/r

unpack() { # aar, destination of its classes
    local n=$(basename "$1" .aar)
    if [ ! -d $T/aar/x/$n ]; then
        mkdir -p $T/aar/x/$n
        unzip -qo "$1" -d $T/aar/x/$n
    fi
    for j in $T/aar/x/$n/classes.jar $T/aar/x/$n/libs/*.jar; do
        # unzip exits 11 for a jar that holds nothing but META-INF
        [ -f "$j" ] && { unzip -qo "$j" -d "$2" -x 'META-INF/*' || [ $? -eq 11 ]; }
    done
    return 0
}
for f in $T/aar/main/*.aar; do unpack "$f" $T/classes; done
for f in $T/aar/test/*.aar; do
    [ -f $T/aar/main/$(basename "$f") ] || unpack "$f" $T/test-classes
done

RES=""
for n in design appcompat-v7 recyclerview-v7 cardview-v7 transition coordinatorlayout support-media-compat support-compat; do
    d=$T/aar/x/com.android.support.$n-28.0.0/res
    [ -d $d ] && RES="$RES -S $d"
done
echo "$RES" > $T/aapt-dep-args.txt
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$1" -S src/main/res $RES \
    --extra-packages android.support.design:android.support.v7.appcompat:android.support.v7.recyclerview:android.support.v7.cardview:android.support.transition:android.support.coordinatorlayout:android.support.mediacompat:android.support.compat \
    -J $T/generated-sources/r -F $T/app.ap_
# the project keeps its own Manifest class
rm -f $T/generated-sources/r/hk/obvotix/pinnacle/Manifest.java
touch $T/r.ok
