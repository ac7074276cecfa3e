#!/usr/bin/env bash
# Build step for Maven (antrun): makes what the hub stand-in (stubs/hub) and the tests need under
# target/hub: a self-signed certificate for the hub's host names (hub.p12, the server's key), a trust
# store holding it (truststore.p12) and a hosts file sending both names to 127.0.0.1.
set -euo pipefail
dir="$1/target/hub"
mkdir -p "$dir"
cd "$dir"
names="hub.eventservice.example events.eventservice.example"
printf '127.0.0.1 localhost %s\n' "$names" > hosts
if [ ! -f hub.p12 ] || [ ! -f truststore.p12 ]; then
    rm -f hub.p12 truststore.p12 hub.crt
    keytool -genkeypair -keystore hub.p12 -storetype PKCS12 -storepass hubhub -alias hub \
        -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=hub.eventservice.example" \
        -ext "SAN=dns:hub.eventservice.example,dns:events.eventservice.example" 2>/dev/null
    keytool -exportcert -keystore hub.p12 -storepass hubhub -alias hub -file hub.crt 2>/dev/null
    keytool -importcert -noprompt -keystore truststore.p12 -storetype PKCS12 -storepass hubhub \
        -alias hub -file hub.crt 2>/dev/null
fi
