#!/bin/bash
# Unpacks the AARs; aapt writes R for the app and each library, and the resource apk that Robolectric loads.
set -e
cd "$(dirname "$0")/target"
mkdir -p classes/com/android/tools r gen/values gen/xml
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
# Ids the code names by number (type 0x7f0a); all but nav_host are plain Fragment destinations.
ids="nav_host:02fb streams:0269 classwork:017b messages:02e9 primary_menu_4:0362 primary_menu_5:0224 \
  primary_menu_6:009a primary_menu_7:0488 primary_menu_8:01de primary_menu_9:0246 primary_menu_10:0245 \
  primary_menu_11:0377 primary_menu_12:03a2 primary_menu_13:01f0 rooms:02f4 secondary_menu_2:016b \
  secondary_menu_3:0329 secondary_menu_4:0494 secondary_menu_5:0316 secondary_menu_6:0169 \
  secondary_menu_7:00dc secondary_menu_8:03fb chatter:0211 login:02f5 language:04c5 welcome:0495 \
  create_post:031a camera:0400 classwork_details:0319 nested_4:03ff"
printf '<resources>\n%s</resources>\n' "$(for id in $ids; do
  printf '<item type="id" name="%s"/><public type="id" name="%s" id="0x7f0a%s"/>\n' ${id%:*} ${id%:*} ${id#*:}; done)" > gen/values/ids.xml
printf '<navigation xmlns:android="http://schemas.android.com/apk/res/android" xmlns:app="http://schemas.android.com/apk/res-auto"
  app:startDestination="@id/welcome">\n%s</navigation>\n' \
  "$(for id in ${ids#nav_host:02fb}; do printf '<fragment android:id="@id/%s" android:name="androidx.fragment.app.Fragment"/>\n' ${id%:*}; done)" > gen/xml/main_graph.xml
manifest=$PWD/../src/main/AndroidManifest.xml
aapt package -f -m --auto-add-overlay --extra-packages "$(IFS=:; echo "${packages[*]}")" -M "$manifest" \
  -S ../src/main/res -S gen "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk -J r -F app.ap_
javac --release 17 -d classes $(find r -name R.java)
printf 'android_resource_apk=%s/app.ap_\nandroid_merged_manifest=%s\n' "$PWD" "$manifest" > classes/com/android/tools/test_config.properties
