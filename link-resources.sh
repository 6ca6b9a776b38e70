#!/usr/bin/env bash
# Unpacks the AndroidX AARs that Maven copied to target/libs, links their resources and the app's with aapt
# into target/app.apk for Robolectric, and compiles the generated R classes.
set -e
cd target
rm -rf aar gen && mkdir -p aar gen classes test-classes
res=() pkgs=()
for f in libs/*.aar; do
  d=aar/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  out=classes; [[ $f == *monitor* ]] && out=test-classes
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $out -x 'META-INF/*'
  [ -d "$d/res" ] && res+=(-S "$d/res")
  [ -s "$d/R.txt" ] && pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml"))
done
for f in libs/*.jar; do unzip -qo "$f" -d classes -x 'META-INF/*'; done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J gen --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F app.apk
javac -nowarn -d classes $(find gen -name '*.java')
