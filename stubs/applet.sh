#!/usr/bin/env bash
# Runs chat.ChatApplet in icedtea-web's applet host (javaws, Debian package icedtea-netx) against the
# stand-in chat site, which must already run on port 8765 (java stubs/ChatServer.java 8765) and serves
# target/chat.jar as the applet's codebase. The host's settings, logs and cache stay under target/.
set -eu
cd "$(dirname "$0")/.."
config=$PWD/target/icedtea
mkdir -p "$config/icedtea-web"
cat > "$config/icedtea-web/deployment.properties" <<PROPS
deployment.proxy.type=1
deployment.proxy.http.host=127.0.0.1
deployment.proxy.http.port=8765
PROPS
echo "127.0.0.1 chat.example" > "$config/hosts"
XDG_CONFIG_HOME=$config XDG_CACHE_HOME=$config exec javaws -Xnofork -J-Djdk.net.hosts.file="$config/hosts" src/main/jnlp/chat.jnlp
