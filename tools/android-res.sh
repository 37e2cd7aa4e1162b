#!/usr/bin/env bash
# Build step run by the pom: fetches the AARs and jars that tools/androidx.txt lists (without their
# dependencies), puts their classes on the class path (target/classes), links the app's and the
# AARs' resources with aapt into target/resources.apk, compiles the libraries' R classes (the app
# keeps its own R.java), and tells Robolectric where the resources and the manifest are.
set -euo pipefail
root=$PWD t=$PWD/target
mkdir -p "$t/aar" "$t/classes"
{
  echo "<project><modelVersion>4.0.0</modelVersion><groupId>aar</groupId><artifactId>aar</artifactId>"
  echo "<version>1</version><build><plugins><plugin><artifactId>maven-dependency-plugin</artifactId>"
  echo "<version>3.8.1</version><configuration><outputDirectory>$t/aar</outputDirectory><artifactItems>"
  while IFS=: read -r g a v type; do
    echo "<artifactItem><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>${type:-aar}</type></artifactItem>"
  done < tools/androidx.txt
  echo "</artifactItems></configuration></plugin></plugins></build></project>"
} > "$t/aar/pom.xml"
mvn -q -B -f "$t/aar/pom.xml" dependency:copy
res=(-S src/main/res) pkgs=()
for f in "$t"/aar/*.jar; do (cd "$t/classes" && jar xf "$f"); done
for f in "$t"/aar/*.aar; do
  d=${f%.aar}
  mkdir -p "$d" && (cd "$d" && jar xf "$f")
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && (cd "$t/classes" && jar xf "$j")
  done
  if [ -d "$d/res" ]; then
    # aapt v1 reads neither aapt2's short <id name="x"/> nor android:lStar (API 31).
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' -e '/android:lStar/d' {} +
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
  fi
done
rm -rf "$t/r" && mkdir -p "$t/r"
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$t/r" -F "$t/resources.apk"
rm "$t/r/com/evtarel/unityudp/R.java"
javac -nowarn -d "$t/classes" $(find "$t/r" -name R.java)
mkdir -p "$t/test-classes/com/android/tools"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.evtarel.unityudp\n' \
  "$t/resources.apk" "$root/src/main/AndroidManifest.xml" > "$t/test-classes/com/android/tools/test_config.properties"
