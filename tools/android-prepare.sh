#!/usr/bin/env bash
# Run by Maven (maven-antrun-plugin, phase generate-sources), from the project's base directory.
#  1. resolves the androidx artifacts of tools/androidx.txt (g:a:v[:type][:scope], each without its
#     own dependencies: their POMs name KMP siblings and exact ranges that Maven can't mediate) and puts
#     their classes (an AAR's classes.jar and libs/*.jar, or the jar itself) into target/classes or,
#     for scope test, target/test-classes;
#  2. runs Debian's aapt (v1) once over src/main/res plus the res/ of every AAR that has an R class:
#     it writes target/aapt/resources.ap_ (what Robolectric loads, see test_config.properties) and the
#     library R classes (target/generated-sources/aapt), with ids that match that apk;
#  3. checks that the checked-in de/lanrerex/werkstatt/R.java agrees with the ids aapt assigned.
set -euo pipefail
T=target
AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
APP_PKG=de.lanrerex.werkstatt

if ! command -v "$AAPT" >/dev/null || [ ! -f "$FRAMEWORK_RES" ]; then
  echo "android-prepare: need '$AAPT' and $FRAMEWORK_RES: apt-get install aapt android-framework-res" >&2; exit 1
fi

extract() { # zip dest
  if command -v unzip >/dev/null; then unzip -q -o "$1" -d "$2" -x 'META-INF/*.SF' 'META-INF/*.RSA'
  else (cd "$2" && jar xf "$(cd "$(dirname "$1")" && pwd)/$(basename "$1")"); fi
}

# ---- 1. androidx artifacts onto the class paths
mkdir -p "$T/aar"
{
  echo '<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>'
  echo '<groupId>x</groupId><artifactId>androidx</artifactId><version>1</version><dependencies>'
  while IFS=: read -r g a v type scope; do
    [ -n "$g" ] || continue
    echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>${type:-jar}</type><scope>${scope:-compile}</scope>"
    echo '<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>'
  done < tools/androidx.txt
  echo '</dependencies></project>'
} > "$T/aar/pom.xml"
for scope in main test; do
  case $scope in main) out=$T/classes; sel=-DincludeScope=runtime ;; test) out=$T/test-classes; sel=-DexcludeScope=runtime ;; esac
  # done already for this list (mvn clean or a changed list starts over)
  if [ -d "$out/androidx" ] && cmp -s tools/androidx.txt "$T/aar/$scope.list"; then continue; fi
  rm -rf "$T/aar/$scope"; mkdir -p "$out" "$T/aar/$scope/x"
  mvn -B -q -f "$T/aar/pom.xml" dependency:copy-dependencies "$sel" -DoutputDirectory="$PWD/$T/aar/$scope"
  for f in "$T"/aar/$scope/*.jar; do extract "$f" "$out"; done
  for aar in "$T"/aar/$scope/*.aar; do
    d=$T/aar/$scope/x/$(basename "$aar" .aar)
    mkdir -p "$d"; extract "$aar" "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -e "$j" ]; then extract "$j" "$out"; fi
    done
  done
  cp tools/androidx.txt "$T/aar/$scope.list"
done

# ---- 2. aapt: the app's res and the res of every AAR that has an R class
W=$T/aapt
rm -rf "$W"; mkdir -p "$W/lib" "$W/r" "$W/assets"
args=(-S src/main/res)
pkgs=()
for d in "$T"/aar/main/x/*; do
  [ -s "$d/R.txt" ] && [ -d "$d/res" ] || continue
  n=$(basename "$d")
  cp -r "$d/res" "$W/lib/$n"
  # aapt v1 with the API 29 framework does not know android:lStar (API 31), and not aapt2's
  # <id name="x"/> shorthand: drop the former, rewrite the latter as <item type="id" name="x"/>
  find "$W/lib/$n" -name '*.xml' -path '*/values*' -exec sed -i -E \
    -e '/name="android:lStar"/d' -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
  args+=(-S "$W/lib/$n")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
extra=$(IFS=:; echo "${pkgs[*]}")
# The manifest for Robolectric (test_config.properties: android_merged_manifest); the compiled one
# inside the apk is the same
cp src/main/AndroidManifest.xml "$W/AndroidManifest.xml"
"$AAPT" package -f -m --auto-add-overlay --no-crunch \
  -M "$W/AndroidManifest.xml" "${args[@]}" -I "$FRAMEWORK_RES" \
  --extra-packages "$extra" -J "$W/r" -F "$W/resources.ap_"

# Library R classes go to the sources; an R.java that is checked in under src/main/java wins
G=$T/generated-sources/aapt
rm -rf "$G"; mkdir -p "$G"
(cd "$W/r" && find . -name R.java) | while read -r f; do
  [ -e "src/main/java/$f" ] && continue
  mkdir -p "$G/$(dirname "$f")"; cp "$W/r/$f" "$G/$f"
done

# ---- 3. the checked-in app R.java must carry the ids that aapt assigned
rfields() { # R.java -> "class.name value" lines, values in decimal
  sed -n -E -e 's/.*class ([A-Za-z_]+) *\{.*/C \1/p' \
    -e 's/.*[[:space:]]int ([A-Za-z0-9_]+) *= *(0x[0-9a-fA-F]+|[0-9]+);.*/F \1 \2/p' "$1" |
  while read -r k a b; do
    if [ "$k" = C ]; then c=$a; else echo "$c.$a $((b))"; fi
  done
}
rel=${APP_PKG//.//}/R.java
if ! missing=$(comm -23 <(rfields "src/main/java/$rel" | sort) <(rfields "$W/r/$rel" | sort)) || [ -n "$missing" ]; then
  echo "android-prepare: src/main/java/$rel disagrees with the ids aapt assigned (pin them in res/values/public.xml):" >&2
  echo "$missing" >&2; exit 1
fi
echo "android-prepare: $(find "$G" -name R.java | wc -l) library R classes, resources $(du -h "$W/resources.ap_" | cut -f1)"
