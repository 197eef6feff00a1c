#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the AARs that Maven copied to target/aar
# (classes onto the class path, resources for aapt), makes R and the resource apk with Debian's aapt,
# tells Robolectric where they are, and makes the backend stand-in's self-signed keystore.
# Arguments: framework-res.apk, keystore path, keystore password.
set -euo pipefail
FRAMEWORK=$1 KEYSTORE=$2 STOREPASS=$3
T=target
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
for a in $T/aar/*.aar; do
  n=$(basename "$a" .aar); d=$T/aar/$n; out=$T/classes
  [ "$n" = monitor ] && out=$T/test-classes   # Robolectric's androidx.test:monitor is for tests only
  rm -rf "$d"; mkdir -p "$d"; (cd "$d" && jar xf "../$n.aar")
  if [ -f "$d/classes.jar" ]; then (cd $out && jar xf "../aar/$n/classes.jar"); fi
done
rm -rf $T/classes/META-INF
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets \
  -S $T/aar/design/res -S $T/aar/appcompat-v7/res -S $T/aar/recyclerview-v7/res -S $T/aar/transition/res \
  -I "$FRAMEWORK" -J $T/generated-sources/r -F $T/resources.ap_ \
  --extra-packages android.support.v7.appcompat:android.support.design:android.support.v7.recyclerview:android.support.transition
B=$(pwd)
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_merged_assets=%s\nandroid_custom_package=edu.mit.smart.fmsurvey.android\n' \
  "$B/$T/resources.ap_" "$B/src/main/AndroidManifest.xml" "$B/src/main/assets" > $T/test-classes/com/android/tools/test_config.properties
[ -f "$KEYSTORE" ] || keytool -genkeypair -storetype PKCS12 -keystore "$KEYSTORE" -storepass "$STOREPASS" \
  -keypass "$STOREPASS" -alias backend -keyalg RSA -validity 3650 -dname CN=localhost -ext SAN=dns:localhost,ip:127.0.0.1
