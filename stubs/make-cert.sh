#!/usr/bin/env bash
# Stand-in for the servers music-api.example, lrclib.net, trends-db.example and backend.example,
# written for the tests/host: makes the self-signed key (target/stubs/keystore.p12) the stand-in
# server presents and the trust store (target/stubs/truststore.p12) the tests trust.
# Usage: stubs/make-cert.sh [project-root]   (keytool only; password changeit)
set -euo pipefail
root="${1:-.}"
dir="$root/target/stubs"
ks="$dir/keystore.p12"
ts="$dir/truststore.p12"
if [[ -f "$ks" && -f "$ts" ]]; then
  echo "stand-in certificates already present in $dir"
  exit 0
fi
mkdir -p "$dir"
rm -f "$ks" "$ts"
cert="$(mktemp)"
trap 'rm -f "$cert"' EXIT
keytool -genkeypair -noprompt -alias stubs -keyalg RSA -keysize 2048 -validity 3650 \
  -dname "CN=music-api.example, OU=tests, O=stand-in" \
  -ext "SAN=dns:music-api.example,dns:lrclib.net,dns:trends-db.example,dns:backend.example,dns:localhost,ip:127.0.0.1" \
  -storetype PKCS12 -keystore "$ks" -storepass changeit -keypass changeit
keytool -exportcert -noprompt -alias stubs -rfc -keystore "$ks" -storetype PKCS12 -storepass changeit -file "$cert"
keytool -importcert -noprompt -alias stubs -file "$cert" -storetype PKCS12 -keystore "$ts" -storepass changeit
echo "wrote $ks and $ts"
