#!/usr/bin/env bash
# Makes what Maven can't: the classes of the AARs the pom names (Maven leaves AARs off the class
# path) as one jar, the app's compiled manifest (resources.ap_) that Robolectric loads, and the
# Android 9 framework for the tests that run on API 28 (Robolectric's own download is refused here).
set -e
cd "$(dirname "$0")"
out=target/aar
if [ ! -f $out/aar-classes.jar ]; then
    rm -rf $out && mkdir -p $out/classes
    mvn -q -B dependency:copy-dependencies -DincludeTypes=aar -DoutputDirectory=$out
    for aar in $out/*.aar; do
        (cd $out && rm -f classes.jar && jar xf "$(basename "$aar")" classes.jar)
        if [ -f $out/classes.jar ]; then (cd $out/classes && jar xf ../classes.jar); fi
    done
    jar cf $out/aar-classes.jar -C $out/classes .
fi
[ -f ~/.m2/repository/org/robolectric/android-all/9-robolectric-4913185-2/android-all-9-robolectric-4913185-2.jar ] ||
    mvn -q -B dependency:get -Dartifact=org.robolectric:android-all:9-robolectric-4913185-2
mkdir -p target
aapt package -f -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
    -F target/resources.ap_
