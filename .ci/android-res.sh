#!/bin/bash
# Does what the Android Gradle plugin would, for Maven (run by exec-maven-plugin in
# generate-sources, from the project's root): puts each AAR's classes into target/classes,
# links all resources with aapt2 into target/resources.ap_, writes the libraries' R classes to
# target/generated-sources/r and tells Robolectric where the manifest and resources are.
set -euo pipefail
root=$PWD
t=$root/target
rm -rf "$t/aar-x" "$t/flat" "$t/generated-sources/r"
mkdir -p "$t/aar-x" "$t/flat" "$t/generated-sources/r" "$t/classes" "$t/test-classes/com/android/tools"

res=() packages=()
for aar in "$t"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$t/aar-x/$name
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$t/classes"; fi
    if [ -d "$dir/res" ]; then
        aapt2 compile --dir "$dir/res" -o "$t/flat/$name.zip"
        res+=(-R "$t/flat/$name.zip")
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
aapt2 compile --dir src/main/res -o "$t/flat/app.zip"

# The given R.java keeps its ids: "com.dalletor.iptv:string/account = 0x7f11001b" per field.
awk '/static final class/ { type = $5 }
     /public static int/ { sub(/;/, "", $6); printf "com.dalletor.iptv:%s/%s = 0x%08x\n", type, $4, $6 }' \
    src/main/java/com/dalletor/iptv/R.java > "$t/stable-ids.txt"

# Debian's framework-res.apk is API 29, which lacks android:dataExtractionRules (API 31): aapt2
# links a copy without it. Robolectric reads the manifest itself from src/main.
sed 's/android:dataExtractionRules="[^"]*"//' src/main/AndroidManifest.xml > "$t/AndroidManifest.xml"
aapt2 link -o "$t/resources.ap_" -I /usr/share/android-framework-res/framework-res.apk \
    --manifest "$t/AndroidManifest.xml" "${res[@]}" -R "$t/flat/app.zip" -A src/main/assets \
    --auto-add-overlay --java "$t/generated-sources/r" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" --stable-ids "$t/stable-ids.txt"
# Only the given R.java is compiled for the app itself.
rm "$t/generated-sources/r/com/dalletor/iptv/R.java"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<END
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.dalletor.iptv
END
