#!/bin/bash
# Called by the pom before the tests: makes the stand-in servers' TLS key (for every host name in
# stubs/hosts) and a trust store holding its certificate, which the test and start JVMs are given.
set -e
D="$1/standin"; PASS=changeit
fork_settings() {
  # Surefire runs each test class in its own JVM, four at a time: fork N gets the loopback range
  # 127.0.N.* and its own stand-in folders, so that parallel forks never share a port or a file.
  for N in 1 2 3 4; do
    mkdir -p "$D/fork-$N"
    sed "s/127\.0\.0\./127.0.$N./g" stubs/hosts > "$D/fork-$N/hosts"
    sed "s/127\.0\.0\./127.0.$N./g; s|target/standin/|$D/fork-$N/|g" stubs/standin.properties > "$D/fork-$N/standin.properties"
  done
}
trap fork_settings EXIT
[ -f "$D/trust.jks" ] && [ "$D/trust.jks" -nt stubs/hosts ] && exit 0
rm -rf "$D"; mkdir -p "$D"
SAN=$(grep -v '^#' stubs/hosts | tr -s ' \t' '\n' | grep -v '^[0-9]' | grep . | sed 's/^/dns:/' | paste -sd, -)
keytool -genkeypair -noprompt -alias standin -keyalg RSA -keysize 2048 -validity 3650 \
  -dname "CN=stand-in servers" -ext "san=$SAN,ip:127.0.0.1" \
  -keystore "$D/server.p12" -storetype PKCS12 -storepass $PASS -keypass $PASS
keytool -exportcert -alias standin -keystore "$D/server.p12" -storepass $PASS -file "$D/standin.cer"
keytool -importcert -noprompt -alias standin -file "$D/standin.cer" -keystore "$D/trust.jks" -storetype JKS -storepass $PASS
