#!/bin/bash
# Unpacks the AARs in target/aars: classes into target/classes, res/ to aapt, which writes and compiles R for
# the app and each library package, and the resource apk and test_config.properties that Robolectric loads.
set -e
cd "$(dirname "$0")/target"
mkdir -p classes/com/android/tools r
res=() packages=()
for aar in aars/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && mkdir "$dir" && (cd "$dir" && jar xf "../${aar#aars/}")
  [ -f "$dir/classes.jar" ] && (cd classes && jar xf "../$dir/classes.jar")
  if [ -d "$dir/res" ]; then
    # aapt1 knows no <id> tag, and API 29 has no android:lStar.
    find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e '/android:lStar/d' {} +
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
  fi
done
manifest=$PWD/../src/main/AndroidManifest.xml
aapt package -f -m --auto-add-overlay --extra-packages "$(IFS=:; echo "${packages[*]}")" -M "$manifest" -S ../src/main/res \
  "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk -J r -F app.ap_
javac --release 17 -d classes $(find r -name R.java)
printf 'android_resource_apk=%s/app.ap_\nandroid_merged_manifest=%s\n' "$PWD" "$manifest" > classes/com/android/tools/test_config.properties
