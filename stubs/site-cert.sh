#!/usr/bin/env bash
# Makes the novel site stand-in's self-signed certificate in stubs/target/site/ (password changeit), unless there:
# site.p12 (key, read by stub.site.NovelSite), trust.jks (-Djavax.net.ssl.trustStore, no password needed) and site.pem (curl --cacert).
set -e
d="$(cd "$(dirname "$0")" && pwd)/target/site"
[ -f "$d/trust.jks" ] && exit 0
mkdir -p "$d" && rm -f "$d"/*
k="${JAVA_HOME:+$JAVA_HOME/bin/}keytool"
s="dns:*.syosetu.com,dns:*.mitemin.net,ip:127.0.0.1"
for h in $(grep -v '^#' "$(dirname "$0")/site-hosts" | cut -d' ' -f2-); do s="$s,dns:$h"; done
"$k" -genkeypair -keystore "$d/site.p12" -storetype PKCS12 -storepass changeit -alias site -keyalg RSA -keysize 2048 \
  -validity 3650 -dname CN=syosetu.com -ext "SAN=$s" >/dev/null 2>&1
"$k" -exportcert -rfc -keystore "$d/site.p12" -storepass changeit -alias site -file "$d/site.pem" >/dev/null 2>&1
"$k" -importcert -noprompt -keystore "$d/trust.jks" -storetype JKS -storepass changeit -alias site -file "$d/site.pem" >/dev/null 2>&1
