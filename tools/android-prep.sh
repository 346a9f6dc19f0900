#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, phase generate-sources) after maven-dependency-plugin has copied
# every AAR to target/aar/main/<group>.<artifact>-<version>.aar (compile+runtime scope) or
# target/aar/test/ (test scope only). Does, crudely, what the Android Gradle plugin would:
#  1. puts each AAR's classes.jar (and libs/*.jar) on the class path, by extracting it into
#     target/classes (main) or target/test-classes (test); Maven's class paths always contain those dirs;
#  2. runs aapt over src/main/res plus every AAR's res/ into target/resources.ap_ and writes R.java
#     for the app package and for every AAR package (--extra-packages) into target/generated-sources/r;
#  3. writes com/android/tools/test_config.properties, which tells Robolectric where the manifest
#     and the binary resources apk are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=src/main/AndroidManifest.xml
command -v aapt >/dev/null && [ -f "$FW" ] || {
  echo "android-prep: needs Debian's aapt and android-framework-res: apt-get install -y aapt android-framework-res" >&2; exit 1; }

# 1. unzip each AAR next to itself, AAR classes -> class path dirs (skipped per AAR once done)
for scope in main test; do
  out=$T/classes; [ "$scope" = test ] && out=$T/test-classes
  mkdir -p "$out"
  for aar in "$T"/aar/"$scope"/*.aar; do
    [ -f "$aar" ] || continue
    d=${aar%.aar}/
    if [ ! -d "$d" ]; then
      unzip -qo "$aar" -d "$d"
      # aapt (v1) knows <item type="id" name=".."/> but not the newer <id name=".."/> shorthand
      # and framework-res (Android 10) lacks android:lStar (API 31), used only in a styleable of androidx.core
      [ -d "${d}res" ] && find "${d}res" -name '*.xml' -path '*/values*' -exec sed -i -E \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' -e '/<attr name="android:lStar"[[:space:]]*\/>/d' {} +
    fi
    stamp="$out/META-INF/aar-extracted/$(basename "$d")"; [ -f "$stamp" ] && continue
    for jar in "$d"classes.jar "$d"libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
    done
    mkdir -p "$(dirname "$stamp")" && touch "$stamp"
  done
done

# 2. resources + R classes
# Robolectric reads the manifest compiled into the resources apk: the app manifest plus what
# androidx.compose.ui:ui-test-manifest adds in a Gradle build, the ComponentActivity that
# createAndroidComposeRule<ComponentActivity>() launches (needs a non-self-closing <application>).
test_manifest=$T/test-manifest/AndroidManifest.xml   # aapt insists on that file name
mkdir -p "$T/test-manifest"
# framework-res (Android 10) lacks android:dataExtractionRules (API 31): aapt gets the manifest without it.
sed -e 's#</application>#    <activity android:name="androidx.activity.ComponentActivity" android:exported="true" />\n    </application>#' \
  -e '/android:dataExtractionRules=/d' "$MANIFEST" > "$test_manifest"
res=(); pkgs=()
for d in "$T"/aar/main/*/; do
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] || continue
  res+=(-S "${d}res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
app_res=(); [ -d src/main/res ] && app_res=(-S src/main/res)
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
rm -rf "$T/generated-sources/r"; mkdir -p "$T/generated-sources/r"
assets=$T/assets; [ -d src/main/assets ] && assets=src/main/assets; mkdir -p "$assets"
aapt package -f -m --auto-add-overlay \
  -M "$test_manifest" -I "$FW" "${app_res[@]}" "${res[@]}" -A "$assets" \
  --extra-packages "$extra" -J "$T/generated-sources/r" -F "$T/resources.ap_"
# keep androidx.core's R.styleable.ColorStateListItem_android_lStar (dropped above) linkable: alias it to app:lStar
grep -rlZ 'int ColorStateListItem_lStar = ' "$T/generated-sources/r" | xargs -0r sed -i -E \
  's/^([[:space:]]*)public static final int ColorStateListItem_lStar = ([0-9]+);/&\n\1public static final int ColorStateListItem_android_lStar = \2;/'

# 3. Robolectric's build-system properties (binary resources mode)
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/$test_manifest
android_resource_apk=$PWD/$T/resources.ap_
android_merged_assets=$PWD/$assets
android_custom_package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)
PROPS
echo "android-prep: ${#pkgs[@]} AAR res dirs, R for app + $(echo "$extra" | tr ':' '\n' | wc -l) library packages"
