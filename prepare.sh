#!/usr/bin/env bash
# Makes what Maven can't: the classes of the AARs the pom names (Maven leaves AARs off the class
# path) as one jar, and the app's compiled manifest (resources.ap_) that Robolectric loads.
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
mkdir -p target
aapt package -f -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
    -F target/resources.ap_
