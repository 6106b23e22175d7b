#!/bin/bash
# Android build glue for Maven, run in generate-sources after maven-dependency-plugin has copied
# every <type>aar</type> dependency into target/aar/:
# - target/AndroidManifest.xml: src/main/AndroidManifest.xml with ${applicationId}, ${versionCode}
#   and ${versionName} taken from com.dranonix.ody.BuildConfig;
# - AAR classes into target/classes, aapt -> R.java + resources.ap_ (assets included);
# - Robolectric's com/android/tools/test_config.properties;
# - target/jni: the engine stand-in (stubs/engine.c) under the two names that AppDelegate loads.
set -euo pipefail
BASE=$1; TARGET=$2; JDK=$3
APP_PKG=com.mz.jix
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
GEN=$TARGET/generated-sources/r
MANIFEST=$TARGET/AndroidManifest.xml

config() { sed -n "s/.* $1 = \"\{0,1\}\([^\";]*\)\"\{0,1\};.*/\1/p" "$BASE/src/main/java/com/dranonix/ody/BuildConfig.java"; }
APP_ID=$(config APPLICATION_ID); VERSION_NAME=$(config VERSION_NAME)
VERSION_CODE=$(config VERSION_CODE); ABI=$(config FLAVOR_abi)

rm -rf "$GEN"; mkdir -p "$GEN" "$TARGET/classes" "$TARGET/test-classes/com/android/tools" "$TARGET/jni"
sed -e "s/\${applicationId}/$APP_ID/g" -e "s/\${versionCode}/$VERSION_CODE/g" \
    -e "s/\${versionName}/$VERSION_NAME/g" "$BASE/src/main/AndroidManifest.xml" > "$MANIFEST"

res=(-S "$BASE/src/main/res")   # app resources first: they win over library ones
pkgs=()
for aar in "$TARGET"/aar/*.aar; do
  d=${aar%.aar}/
  rm -rf "$d"; unzip -q "$aar" -d "$d"
  # Maven never puts an AAR on a class path: unpack its classes.jar (and libs/*.jar)
  for j in "$d"classes.jar "$d"libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$TARGET/classes"; fi
  done
  [ -d "${d}res" ] && res+=(-S "${d}res")
  # library R classes: one per AAR package that had an R (non-empty R.txt)
  if [ -s "${d}R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "${d}AndroidManifest.xml" | head -1)")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -vx "$APP_PKG" | paste -sd: -)

aapt package -f -m --auto-add-overlay \
  -M "$MANIFEST" "${res[@]}" -A "$BASE/src/main/assets" \
  -I "$FRAMEWORK" --custom-package "$APP_PKG" --extra-packages "$extra" \
  -J "$GEN" -F "$TARGET/resources.ap_"

cat > "$TARGET/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$MANIFEST
android_resource_apk=$TARGET/resources.ap_
android_custom_package=$APP_PKG
EOF

for lib in fmod "ix.$APP_ID.$VERSION_NAME.$ABI"; do
  gcc -shared -fPIC -I"$JDK/include" -I"$JDK/include/linux" -o "$TARGET/jni/lib$lib.so" "$BASE/stubs/engine.c"
done
