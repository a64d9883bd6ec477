#!/bin/bash
# Unpacks the AARs: classes into target/classes, res/ to aapt, which writes R for the app and each library
# (compiled here), and the resource apk that Robolectric loads through test_config.properties.
set -e
cd "$(dirname "$0")/target"
mkdir -p classes/com/android/tools r
res=() packages=()
for aar in aars/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && mkdir "$dir" && (cd "$dir" && jar xf "../${aar#aars/}")
  [ -f "$dir/classes.jar" ] && (cd classes && jar xf "../$dir/classes.jar")
  [ -d "$dir/res" ] || continue
  # aapt1 knows no <id> tag, and API 29 has no android:lStar.
  find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e '/android:lStar/d' {} +
  res+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
done
# aapt1 makes public only ids that are defined: define each id that values/ids.xml makes public.
mkdir -p ids/values
sed -n 's/.*<public type="id" name="\([a-z_0-9]*\)".*/<item type="id" name="\1"\/>/p' ../src/main/res/values/ids.xml |
  (echo '<resources>'; cat; echo '</resources>') > ids/values/ids.xml
manifest=$PWD/../src/main/AndroidManifest.xml
aapt package -f -m --auto-add-overlay --extra-packages "$(IFS=:; echo "${packages[*]}")" -M "$manifest" -S ../src/main/res -S ids \
  "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk -J r -F app.ap_
javac --release 17 -d classes $(find r -name R.java)
printf 'android_resource_apk=%s/app.ap_\nandroid_merged_manifest=%s\n' "$PWD" "$manifest" > classes/com/android/tools/test_config.properties
