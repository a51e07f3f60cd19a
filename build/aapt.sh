#!/bin/bash
# Compiles app + AAR resources with Debian's aapt v1 (Android 10) for Robolectric's binary resource mode.
# Run by maven-antrun-plugin in generate-sources, after dependency:build-classpath wrote
# target/aar.list (':'-separated .aar paths, POM order = resource precedence).
set -eo pipefail
shopt -s nullglob
cd "$(dirname "$0")/.."
T=target; A=$T/aar; G=$T/aapt-gen; FW=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
rm -rf $A $G; mkdir -p $A $G $T/classes

# 1) unpack AARs; their classes (+ libs/*.jar) go straight into target/classes, which Maven puts
#    first on the compile and the test class path.
S=""; PKGS=""
for f in $(tr ':' ' ' < $T/aar.list); do
  n=$(basename "$f" .aar); unzip -qo "$f" -d $A/$n
  for j in $A/$n/classes.jar $A/$n/libs/*.jar; do [ ! -f "$j" ] || unzip -qo "$j" -d $T/classes; done
  [ -d $A/$n/res ] && S="$S -S $A/$n/res"
  PKGS="$PKGS $(sed -nE 's/.*package="([^"]+)".*/\1/p' $A/$n/AndroidManifest.xml)"
done

# 2) rewrite aapt2-only syntax into aapt v1 syntax
macros=$(cat $A/*/res/values/*.xml | grep -oE '<macro name="[^"]+">[^<]*</macro>' \
  | sed -E 's#<macro name="([^"]+)">([^<]*)</macro>#s|@macro/\1([<"])|\2\\1|g;#' || true)
find $A/*/res -name '*.xml' -print0 | xargs -0 -r sed -i -E \
  -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
  -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g' \
  -e 's#<dimen name="([^"]+)">([-0-9.]+%p?)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' \
  -e '/<macro name=/d' -e "$macros"
find $A/*/res -path '*/res/values*' -prune -o -name '*.xml' -print0 | xargs -0 -r sed -i -E 's#"@id/#"@+id/#g'

# 3) public API 30-35 framework resources that the API-29 framework-res lacks (lStar, system_* colors...),
#    with their real ids, as a second 'android' package (must come first among the -I options)
[ -s $T/framework-ext/AndroidManifest.xml ] || python3 build/gen-framework-ext.py "$ANDROID_ALL" "$FW" $T/framework-ext
aapt package -f -x -M $T/framework-ext/AndroidManifest.xml -S $T/framework-ext/res -F $T/framework-ext.apk

# 4) the resource APK. First -S wins: app, then libraries in POM order. One merged R class is generated
#    in a neutral package; the committed app R is not touched.
aapt package -f -m --auto-add-overlay --no-version-vectors --custom-package aapt.merged \
  -M src/main/AndroidManifest.xml -A src/main/assets -S src/main/res $S -I $T/framework-ext.apk -I "$FW" \
  -J $G -F $T/resources.ap_ 2>&1 | { grep -v 'is beyond type entryCount\|entry count inconsistent' || true; }

# 5) library R classes: one tiny subclass per library package (static fields resolve through superclasses)
M=$G/aapt/merged/R.java
sed -i -E 's/public static final class/public static class/' $M
types=$(grep -oE 'public static class [a-z_]+' $M | awk '{print $4}')
for p in $(echo $PKGS | tr ' ' '\n' | sort -u); do
  mkdir -p $G/${p//.//}
  { echo "package $p; public final class R {"
    for t in $types; do echo "  public static final class $t extends aapt.merged.R.$t {}"; done
    echo "}"; } > $G/${p//.//}/R.java
done
javac -nowarn -encoding UTF-8 -d $T/classes $(find $G -name R.java)

# 6) every id in the committed R.java must equal what aapt assigned (public.xml pins them)
ids() { tr '\n' ' ' < "$1" | grep -oE 'class [a-z_]+|int [A-Za-z0-9_]+ *= *0x[0-9a-fA-F]+' \
  | awk '/^class/{t=$2; next} {gsub(/ /,""); sub(/^int/,""); print t"."tolower($0)}' | sort; }
bad=$(comm -23 <(ids src/main/java/com/example/icecastplayer/R.java) <(ids $M))
[ -z "$bad" ] || { echo "R.java ids not matching aapt (pin them in res/values/public.xml):"; echo "$bad"; exit 1; }

# 7) point Robolectric at the result (keys read by Robolectric 4.18.1's DefaultManifestFactory)
mkdir -p $T/test-classes/com/android/tools
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.example.icecastplayer\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/resources.ap_" > $T/test-classes/com/android/tools/test_config.properties
