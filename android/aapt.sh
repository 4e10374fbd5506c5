#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aar (classes into target/classes, resources beside
# them) and makes R and target/resources.ap_ with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
mkdir -p target/classes target/gen
for aar in target/aar/*.aar; do
    dir="${aar%.aar}"
    if [ ! -d "$dir" ]; then
        unzip -q -o "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d target/classes -x 'META-INF/*'
        for jar in "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d target/classes -x 'META-INF/*'
        done
    fi
done
res=(-S src/main/res)
for lib in appcompat-v7 design recyclerview-v7 transition cardview-v7 facebook-android-sdk; do
    res+=(-S "target/aar/$lib/res")
done
aapt package -f -m --auto-add-overlay -J target/gen -M src/main/AndroidManifest.xml "${res[@]}" \
    -A src/main/assets \
    --extra-packages android.support.v7.appcompat:android.support.design:android.support.v7.recyclerview:android.support.transition:android.support.v7.cardview:com.facebook \
    -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_
