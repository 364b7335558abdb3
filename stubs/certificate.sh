#!/usr/bin/env bash
# Run by the build before the tests: makes the stand-in servers' self-signed certificate, a trust
# store holding it, and a hosts file that points the app's server names at this machine. Surefire
# hands the last two to the JVM (jdk.net.hosts.file, javax.net.ssl.trustStore).
set -euo pipefail
out="$(dirname "$0")/../target/stubs"
mkdir -p "$out"
[ -f "$out/truststore.p12" ] && exit 0
names="payments.example updates.example checkout.payments.example"
keytool -genkeypair -alias stand-in -keyalg EC -groupname secp256r1 -validity 3650 \
    -dname "CN=payments.example" -ext "SAN=$(printf 'dns:%s,' $names | sed 's/,$//')" \
    -keystore "$out/server.p12" -storetype PKCS12 -storepass stand-in -keypass stand-in
keytool -exportcert -alias stand-in -keystore "$out/server.p12" -storepass stand-in -file "$out/server.crt"
keytool -importcert -noprompt -alias stand-in -file "$out/server.crt" \
    -keystore "$out/truststore.p12" -storetype PKCS12 -storepass stand-in
echo "127.0.0.1 $names" > "$out/hosts"
