#!/usr/bin/env bash
# Readies the stand-ins: kuroshiro for the romaji stand-in (stubs/romaji), and for the stand-in proxy
# (stubs/servers) a key pair for the hosts the app calls over https and a trust store holding its
# certificate, for javax.net.ssl.trustStore.
set -euo pipefail
out=$1
here=$(cd "$(dirname "$0")" && pwd)
[ -d "$here/romaji/node_modules/kuroshiro" ] || npm install --prefix "$here/romaji" --no-audit --no-fund --loglevel=error
[ -f "$out/trust.p12" ] && exit 0
mkdir -p "$out"
hosts=u.y.qq.com,c.y.qq.com,music.163.com,accounts.spotify.com,api.spotify.com,api.kuroshiro.org,api.qrserver.com
san=$(echo "dns:$hosts" | sed 's/,/,dns:/g'),ip:203.0.113.1
keytool -genkeypair -alias stubs -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stubs \
    -ext "SAN=$san" -keystore "$out/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit
keytool -exportcert -alias stubs -keystore "$out/server.p12" -storepass changeit -file "$out/stubs.cer"
keytool -importcert -noprompt -alias stubs -file "$out/stubs.cer" -keystore "$out/trust.p12" \
    -storetype PKCS12 -storepass changeit
