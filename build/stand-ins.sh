#!/usr/bin/env bash
# Maven runs this before the tests (pom.xml, generate-test-resources). It makes what the stand-in
# servers in stubs/ need, none of it committed: in target/tls the servers' certificate (for
# localhost and privario.example), a trust store holding it and a hosts file that maps both names
# to 127.0.0.1, which surefire hands to the test JVM; in target/update two signing keys and the
# update APK, this app's manifest and resources one versionCode higher, built by aapt and signed
# by apksigner with the release key (update.apk) and with the other key (update-other.apk), and
# one unsigned at the installed version (current.apk).
set -euo pipefail
cd "$(dirname "$0")/.."
tls=target/tls
if [ ! -f "$tls/trust.p12" ]; then
    mkdir -p "$tls"
    keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 30 -dname CN=localhost \
        -ext SAN=dns:localhost,dns:privario.example -storetype PKCS12 \
        -keystore "$tls/server.p12" -storepass privario -keypass privario
    keytool -exportcert -alias server -keystore "$tls/server.p12" -storepass privario -file "$tls/server.crt"
    keytool -importcert -noprompt -alias server -file "$tls/server.crt" -storetype PKCS12 \
        -keystore "$tls/trust.p12" -storepass privario
fi
printf '127.0.0.1 localhost privario.example\n' > "$tls/hosts"
update=target/update
if [ ! -f "$update/current.apk" ] || [ ! -f "$update/update.apk" ] \
    || [ src/main/AndroidManifest.xml -nt "$update/update.apk" ]; then
    mkdir -p "$update"
    for key in release other; do
        [ -f "$update/$key.p12" ] || keytool -genkeypair -alias "$key" -keyalg RSA -keysize 2048 \
            -validity 30 -dname "CN=Privario $key" -storetype PKCS12 \
            -keystore "$update/$key.p12" -storepass privario -keypass privario
        keytool -exportcert -alias "$key" -keystore "$update/$key.p12" -storepass privario \
            -file "$update/$key.crt"
    done
    code=$(sed -n 's/.*android:versionCode="\([0-9]*\)".*/\1/p' src/main/AndroidManifest.xml)
    name=$(sed -n 's/.*android:versionName="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml)
    sed -e "s/android:versionCode=\"$code\"/android:versionCode=\"$((code + 1))\"/" \
        -e "s/android:versionName=\"$name\"/android:versionName=\"$name.1\"/" \
        src/main/AndroidManifest.xml > "$update/AndroidManifest.xml"
    aapt package -f -M src/main/AndroidManifest.xml -S src/main/res \
        -I /usr/share/android-framework-res/framework-res.apk -F "$update/current.apk"
    aapt package -f -M "$update/AndroidManifest.xml" -S src/main/res \
        -I /usr/share/android-framework-res/framework-res.apk -F "$update/unsigned.apk"
    for key in release other; do
        out="$update/update.apk"
        [ "$key" = other ] && out="$update/update-other.apk"
        apksigner sign --ks "$update/$key.p12" --ks-pass pass:privario --ks-type PKCS12 \
            --v4-signing-enabled false --out "$out" "$update/unsigned.apk"
    done
fi
