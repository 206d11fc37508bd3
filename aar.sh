#!/usr/bin/env bash
# Run by exec-maven-plugin in generate-sources: aar.sh <mvn> <localRepo> "<main g:a:v ...>" "<test g:a:v ...>" "<excluded sources>"
# 0) copy src/main/java, less the sources the pom still excludes, to target/src (what kotlinc and javac compile)
# 1) fetch the AARs (no transitives) through a throw-away pom; unzip classes.jar + libs/*.jar into target/(test-)classes
# 2) aapt: R.java for the app and every AAR package with resources, target/resources.ap_ and Robolectric's test_config
set -euo pipefail
command -v aapt >/dev/null || { echo "aar.sh: apt-get install -y aapt" >&2; exit 1; }
x() { mkdir -p "$2"; if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"; else (cd "$2" && jar xf "$1"); fi; }
MVN=$1 REPO=$2 MAIN=$3 TEST=$4 EXCLUDES=${5:-} STUB_IP=${6:-127.0.0.1} T=$PWD/target A=$PWD/target/aar
FW=/usr/share/android-framework-res/framework-res.apk  # Debian's android-framework-res (API 29)
rm -rf "$T/src"; mkdir -p "$T/src"
(cd src/main/java && find . -type f | sed 's#^\./##' | while read -r f; do
  for e in $EXCLUDES; do case "$f" in "$e"|"$e"/*) continue 2;; esac; done
  echo "$f"; done | xargs -d '\n' cp --parents -t "$T/src")
if [ "$(cat "$A/.done" 2>/dev/null)" != "$MAIN $TEST" ]; then  # list changed: 'mvn clean' to drop stale classes
  rm -rf "$A"; mkdir -p "$A"
  dep() { IFS=: read -r g a v <<<"$1"; echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>${2:-aar}</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"; }
  { echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>aars</artifactId><version>1</version><dependencies>'
    for c in $MAIN $TEST; do dep "$c"; done
    echo '</dependencies></project>'; } > "$A/pom.xml"
  "$MVN" -B -q -Dmaven.repo.local="$REPO" -f "$A/pom.xml" org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies \
    -Dmdep.prependGroupId=true -DincludeTypes=aar -DoutputDirectory="$A"
  for c in $MAIN $TEST; do IFS=: read -r g a v <<<"$c"; d=$A/$g.$a-$v; out=$T/classes
    if [[ " $TEST " == *" $c "* ]]; then out=$T/test-classes; fi
    x "$d.aar" "$d"; for j in "$d"/classes.jar "$d"/libs/*.jar; do if [ -e "$j" ]; then x "$j" "$out"; fi; done; done
  rm -f "$T"/classes/META-INF/MANIFEST.MF "$T"/test-classes/META-INF/MANIFEST.MF
  sed -i -E 's#<id name="([^"]*)"\s*/>#<item name="\1" type="id"/>#g' "$A"/*/res/values*/*.xml  # aapt2-only syntax
  # framework-res.apk (API 29) lacks android:lStar, which androidx.core's colour resources name
  sed -i -E -e 's/ android:lStar="[^"]*"//g' -e 's#<attr name="android:lStar"[^>]*/>##g' "$A"/*/res/*/*.xml
  echo "$MAIN $TEST" > "$A/.done"
fi
PKGS=$(for d in "$A"/*/; do if [ -s "$d/R.txt" ]; then grep -o ' package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2; fi; done | paste -sd:)
S=(); for r in "$A"/*/res; do S+=(-S "$r"); done
mkdir -p "$T/generated-sources/r" "$T/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${S[@]}" -A src/main/assets -I "$FW" \
  --extra-packages "$PKGS" -J "$T/generated-sources/r" -F "$T/resources.ap_"
# 3) the stand-in servers' TLS key and certificate for every host name in stubs/hosts (trusted by the test JVM)
if [ ! -s "$T/stub-tls.p12" ] || [ stubs/hosts -nt "$T/stub-tls.p12" ] || ! keytool -list -v -keystore "$T/stub-tls.p12" -storepass changeit 2>/dev/null | grep -q "IPAddress: $STUB_IP"; then
  rm -f "$T/stub-tls.p12"
  SAN=$(awk '$1=="127.0.0.1"{print "dns:"$2}' stubs/hosts | paste -sd,)
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost -ext "SAN=$SAN,ip:127.0.0.1,ip:$STUB_IP" \
    -storetype PKCS12 -keystore "$T/stub-tls.p12" -storepass changeit -keypass changeit >/dev/null 2>&1
fi
sed "s/^127\.0\.0\.1 /$STUB_IP /" stubs/hosts > "$T/hosts"  # the JVM's hosts file: the fixed names at the stand-ins' address
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" "$T/resources.ap_" \
  > "$T/test-classes/com/android/tools/test_config.properties"
