#!/usr/bin/env bash
# Build step, run by pom.xml in generate-sources after the AARs are copied to target/aar/{main,test}:
# puts each AAR's classes on the class path (target/classes or target/test-classes), makes the
# resource APK and the libraries' R classes with Debian's aapt, and writes Robolectric's test_config.
set -euo pipefail
t=$PWD/target
rm -rf "$t/aarx"
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
pacotes=()
res=()
for escopo in main test; do
  destino=$t/classes
  [ $escopo = test ] && destino=$t/test-classes
  for aar in "$t/aar/$escopo"/*.aar; do
    x=$t/aarx/$(basename "$aar" .aar)
    mkdir -p "$x"
    (cd "$x" && jar xf "$aar")
    for j in "$x"/classes.jar "$x"/libs/*.jar; do
      [ -f "$j" ] && (cd "$destino" && jar xf "$j")
    done
    if [ $escopo = main ] && [ -d "$x/res" ]; then
      # aapt v1 can't read <id name=".."/> nor the android:lStar attribute
      find "$x/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e '/"android:lStar"/d' {} +
      pacotes+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml")")
      res+=(-S "$x/res")
    fi
  done
done
extras=$(IFS=:; echo "${pacotes[*]:1}")
aapt package -f --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  -F "$t/controlado.apk" -m -J "$t/generated-sources/r" \
  --custom-package "${pacotes[0]}" --extra-packages "$extras"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/controlado.apk
android_custom_package=com.velvemex.controlado
EOF
