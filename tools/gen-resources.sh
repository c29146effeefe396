#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the support library AARs, makes R.java and the
# resource table with Debian's aapt, and makes the server stand-in's TLS certificate and trust store.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/aar $T/classes $T/generated-sources/r
extra=() res=()
for aar in $T/aars/*.aar; do
	d=$T/aar/$(basename "$aar" .aar)
	if [ ! -d "$d" ]; then
		mkdir -p "$d" && unzip -q -o "$aar" -d "$d"
		for j in "$d"/classes.jar "$d"/libs/*.jar; do
			[ -f "$j" ] && unzip -q -o "$j" -d $T/classes -x 'META-INF/*'
		done
	fi
	[ -d "$d/res" ] && res+=(-S "$d/res")
	p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
	[ -n "$p" ] && extra+=("$p")
done
# Robolectric's own AARs (androidx.test): their classes go on the test class path only
mkdir -p $T/test-classes
for aar in $T/test-aars/*.aar; do
	[ -f "$aar" ] && unzip -p "$aar" classes.jar > $T/test-aar.jar && unzip -q -o $T/test-aar.jar -d $T/test-classes -x 'META-INF/*'
done
rm -f $T/test-aar.jar
pkgs=$(IFS=:; echo "${extra[*]}")
aapt package -f -m --auto-add-overlay \
	-M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
	-I /usr/share/android-framework-res/framework-res.apk \
	--extra-packages "$pkgs" -J $T/generated-sources/r -F $T/resources.ap_
if [ ! -f $T/standin.p12 ]; then
	san=$(sed -n 's/^127\.0\.0\.1[[:space:]]\+//p' stubs/hosts | tr ' ' '\n' | grep -v '^$' | sed 's/^/dns:/' | paste -sd, -)
	keytool -genkeypair -keystore $T/standin.p12 -storetype PKCS12 -storepass changeit -keypass changeit \
		-alias standin -keyalg RSA -keysize 2048 -dname CN=standin -validity 3650 -ext "SAN=$san,ip:127.0.0.1" >/dev/null 2>&1
	keytool -exportcert -keystore $T/standin.p12 -storepass changeit -alias standin -file $T/standin.cer >/dev/null 2>&1
	keytool -importcert -noprompt -keystore $T/standin-trust.p12 -storetype PKCS12 -storepass changeit \
		-alias standin -file $T/standin.cer >/dev/null 2>&1
fi
