#!/usr/bin/env bash
# Called by Maven (generate-sources): puts the AARs' classes on the class paths and makes R and the
# resources apk with Debian's aapt2 from src/main/res, src/main/assets and the AARs' res.
set -euo pipefail
T=target; W=$T/aapt
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p $W/flat $W/x $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
pkgs=(); libs=()
for aar in $T/aars/*.aar; do
    n=$(basename "$aar" .aar); d=$W/x/$n
    case $n in monitor-*|espresso-*) out=$T/test-classes ;; *) out=$T/classes ;; esac
    if [ ! -d "$d" ]; then
        unzip -qo "$aar" -d "$d"
        for j in "$d"/classes.jar "$d"/libs/*.jar; do
            [ -f "$j" ] && unzip -qo "$j" -d $out
        done
        # Resources for API 30 and up name framework resources that API 29's framework-res lacks.
        rm -rf "$d"/res/*-v3[0-9]*
        if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then aapt2 compile --dir "$d/res" -o $W/flat/$n.zip; fi
    fi
    if [ -f $W/flat/$n.zip ]; then
        libs+=(-R $W/flat/$n.zip)
        p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
        # androidx.cardview's R is committed (src/main/java/androidx/cardview/R.java).
        [ "$p" = androidx.cardview ] || pkgs+=("$p")
    fi
done

# Pin the ids of the committed cardview R and of the raw alarm sound.
awk '/static final class (attr|color|dimen|style) /{t=$5}
     /static final class styleable/{t=""}
     t && /public static final int [A-Za-z_]+ = [0-9]+;/{
         n=$5; v=$7; sub(";", "", v); if (t == "style") gsub("_", ".", n)
         printf "com.normeren:%s/%s = 0x%x\n", t, n, v }' src/main/java/androidx/cardview/R.java > $W/ids.txt
echo "com.normeren:raw/caralarm = 0x7f120001" >> $W/ids.txt

rm -f $W/app.zip
aapt2 compile --dir src/main/res -o $W/app.zip
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
# The app's own resources overlay the libraries' last, so a name both define (app_name) keeps the app's value.
aapt2 link -o $T/resources.apk -I $FW --manifest src/main/AndroidManifest.xml \
    --java $T/generated-sources/r --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    --auto-add-overlay --stable-ids $W/ids.txt "${libs[@]}" "${assets[@]}" -R $W/app.zip

# Robolectric finds the app's manifest, resources and assets through this file.
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.apk
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.normeren
EOF
