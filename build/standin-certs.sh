#!/bin/bash
# Called by the pom before the tests: makes the stand-in servers' TLS key (for every host name in
# stubs/hosts) and a trust store holding its certificate, which the test and start JVMs are given.
set -e
D="$1/standin"; PASS=changeit
[ -f "$D/trust.jks" ] && [ "$D/trust.jks" -nt stubs/hosts ] && exit 0
rm -rf "$D"; mkdir -p "$D"
SAN=$(grep -v '^#' stubs/hosts | tr -s ' \t' '\n' | grep -v '^[0-9]' | grep . | sed 's/^/dns:/' | paste -sd, -)
keytool -genkeypair -noprompt -alias standin -keyalg RSA -keysize 2048 -validity 3650 \
  -dname "CN=stand-in servers" -ext "san=$SAN,ip:127.0.0.1" \
  -keystore "$D/server.p12" -storetype PKCS12 -storepass $PASS -keypass $PASS
keytool -exportcert -alias standin -keystore "$D/server.p12" -storepass $PASS -file "$D/standin.cer"
keytool -importcert -noprompt -alias standin -file "$D/standin.cer" -keystore "$D/trust.jks" -storetype JKS -storepass $PASS
