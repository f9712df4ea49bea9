#!/usr/bin/env bash
# Does for Maven what a Capacitor app's Gradle build does with its libraries: puts the classes of
# each AAR on the class path and links the app's res, Capacitor's res and assets and the AARs' res
# with Debian's aapt into target/app.ap_, writing the R classes of the libraries.
set -euo pipefail
cd "$(dirname "$0")/.."
capacitor=node_modules/@capacitor/android/capacitor/src/main
rm -rf target/aar-x target/generated-sources/r
mkdir -p target/classes target/aar-x target/generated-sources/r
res=()
for aar in target/aar/*.aar; do
    d=target/aar-x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d target/classes; fi
    done
    if [ -d "$d/res" ]; then
        # This aapt reads <item type="id"> but not <id>, and knows no android:lStar (API 31).
        find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
            -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' -e '/android:lStar/d' {} +
        res+=(-S "$d/res")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -S src/main/res -S "$capacitor/res" "${res[@]}" -A "$capacitor/assets" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J target/generated-sources/r -F target/app.ap_ \
    --extra-packages com.getcapacitor.android:androidx.activity:androidx.appcompat:androidx.appcompat.resources:androidx.coordinatorlayout:androidx.core:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate:androidx.startup
# The app's R is the hand-written one in src/main/java.
rm -r target/generated-sources/r/app
# androidx.core reads android:lStar through this index on API 31+: it takes the one of app:lStar.
sed -i -E 's/^(\s*public static (final )?int ColorStateListItem_lStar\s*=\s*([0-9]+);)$/\1\n        public static final int ColorStateListItem_android_lStar = \3;/' \
    target/generated-sources/r/androidx/core/R.java
