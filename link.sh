#!/usr/bin/env bash
# Run by Maven before compiling, with pom.xml's libs: fetches those libraries into target/libs, each
# without its dependencies, through a throwaway POM; unpacks them into target/classes; links the app's,
# Capacitor's and the AARs' resources with Debian's aapt (R for the libraries' packages goes to
# target/gen; the app's own R is src/main/java's); and writes the class-path config through which
# Robolectric finds the linked app.
set -eu
cd "$(dirname "$0")"
t=$PWD/target cap=node_modules/@capacitor/android/capacitor/src/main
res=() pkgs=()
mkdir -p "$t/aar" "$t/gen" "$t/assets" "$t/classes/com/android/tools"
deps=
for c in $1; do
  IFS=: read -r g a v p <<< "$c"
  deps+="<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>$p</type>"
  deps+="<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
done
echo "<project><modelVersion>4.0.0</modelVersion><groupId>libs</groupId><artifactId>libs</artifactId>
  <version>1</version><dependencies>$deps</dependencies></project>" > "$t/libs.xml"
mvn -B -q -f "$t/libs.xml" org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies \
  -DoutputDirectory="$t/libs"
for f in "$t"/libs/*; do
  case $f in
    */android-all-*) ;;
    *.jar) unzip -qqo "$f" -d "$t/classes" ;;
    *.aar)
      d=$t/aar/$(basename "$f" .aar)
      unzip -qqo "$f" -d "$d"
      for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ ! -f "$j" ] || unzip -qqo "$j" -d "$t/classes"
      done
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
      if [ -d "$d/res" ]; then
        # aapt 1 does not know the <id> tag.
        find "$d/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res+=(-S "$d/res")
      fi ;;
  esac
done
cp "$cap/assets/native-bridge.js" "$t/assets/"
aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res -S "$cap/res" "${res[@]}" \
  --auto-add-overlay -I "$t"/libs/android-all-14-*.jar -F "$t/app.ap_" -J "$t/gen" \
  --custom-package com.getcapacitor.android --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
printf '%s\n' "android_resource_apk=$t/app.ap_" "android_merged_manifest=$PWD/src/main/AndroidManifest.xml" \
  "android_merged_assets=$t/assets" android_custom_package=app.valneria.pos \
  > "$t/classes/com/android/tools/test_config.properties"
