#!/usr/bin/env bash
# Maven runs this before the tests (pom.xml, generate-test-resources). It makes the certificate of
# the stand-in servers in stubs/ (for localhost and privario.example), never committed, and a trust
# store holding it, which surefire hands to the test JVM.
set -euo pipefail
cd "$(dirname "$0")/.."
dir=target/tls
[ -f "$dir/trust.p12" ] && exit 0
mkdir -p "$dir"
keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 30 -dname CN=localhost \
    -ext SAN=dns:localhost,dns:privario.example -storetype PKCS12 \
    -keystore "$dir/server.p12" -storepass privario -keypass privario
keytool -exportcert -alias server -keystore "$dir/server.p12" -storepass privario -file "$dir/server.crt"
keytool -importcert -noprompt -alias server -file "$dir/server.crt" -storetype PKCS12 \
    -keystore "$dir/trust.p12" -storepass privario
