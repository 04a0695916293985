#!/usr/bin/env bash
# Stand-in for the app maker's servers (and the Cloudflare trace/speed endpoints) on this machine.
#   stubs/vendor/run.sh start   make CA, server certificate, trust store and hosts file in
#                               target/vendor/, start server.py on 127.0.0.1:443, wait for it
#   stubs/vendor/run.sh stop    stop that server
# The test JVM then gets: -Djdk.net.hosts.file=target/vendor/hosts
#   -Djavax.net.ssl.trustStore=target/vendor/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit
#   -Djavax.net.ssl.trustStoreType=PKCS12
# Env: VENDOR_PORT (443), VENDOR_DESK_PORT (8765), VENDOR_UPDATES_DIR (target/vendor/updates),
#      VENDOR_TRACE_LOC (XX), VENDOR_SUPPORT_TTL (1800 s), VENDOR_DOWN_MBPS (200: the pace of the
#      speed test's download). See server.py for the routes.
set -euo pipefail
HERE=$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)
ROOT=$(cd "$HERE/../.." && pwd)
OUT="$ROOT/target/vendor"
PORT=${VENDOR_PORT:-443}
PIDFILE="$OUT/server.pid"
NAMES=(player-license.example www.cloudflare.com updates.example service.example support.example
       speed.cloudflare.com)

ours() { # is the pid in the pid file a live server.py of this tree?
    [[ -s $PIDFILE ]] || return 1
    local pid; pid=$(cat "$PIDFILE")
    [[ -r /proc/$pid/cmdline ]] && tr '\0' ' ' <"/proc/$pid/cmdline" | grep -q "$HERE/server.py"
}

certs() {
    mkdir -p "$OUT/updates"
    cd "$OUT"
    local sans="" n
    for n in "${NAMES[@]}" localhost; do sans+="DNS:$n,"; done
    sans+="IP:127.0.0.1"
    if [[ -s ca.pem && -s server.key && -s server-chain.pem && -s truststore.p12 && "$(cat names 2>/dev/null)" == "$sans" ]] &&
        openssl verify -CAfile ca.pem server.pem >/dev/null 2>&1 &&
        openssl x509 -checkend 86400 -noout -in server.pem >/dev/null; then
        return 0
    fi
    rm -f ca.key ca.pem server.key server.csr server.pem server-chain.pem truststore.p12
    openssl req -x509 -newkey rsa:2048 -nodes -sha256 -days 3650 -keyout ca.key -out ca.pem \
        -subj "/CN=Dalletor vendor stand-in CA" \
        -addext "basicConstraints=critical,CA:TRUE" -addext "keyUsage=critical,keyCertSign,cRLSign" 2>/dev/null
    openssl req -newkey rsa:2048 -nodes -sha256 -keyout server.key -out server.csr \
        -subj "/CN=${NAMES[0]}" 2>/dev/null
    printf '%s\n' "subjectAltName=$sans" "basicConstraints=CA:FALSE" \
        "keyUsage=critical,digitalSignature,keyEncipherment" "extendedKeyUsage=serverAuth" \
        "subjectKeyIdentifier=hash" "authorityKeyIdentifier=keyid" >server.ext
    openssl x509 -req -sha256 -days 365 -in server.csr -CA ca.pem -CAkey ca.key \
        -set_serial "0x$(openssl rand -hex 16)" -extfile server.ext -out server.pem 2>/dev/null
    cat server.pem ca.pem >server-chain.pem
    keytool -importcert -noprompt -storetype PKCS12 -keystore truststore.p12 -storepass changeit \
        -alias dalletor-vendor-ca -file ca.pem >/dev/null 2>&1
    chmod 600 ca.key server.key
    echo "$sans" >names
}

hosts() { # jdk.net.hosts.file format: "address name..." per line; other names do not resolve
    { echo "127.0.0.1 localhost"; for n in "${NAMES[@]}"; do echo "127.0.0.1 $n"; done; } >"$OUT/hosts"
}

listening() { (exec 3<>"/dev/tcp/127.0.0.1/$PORT") 2>/dev/null; }

start() {
    certs
    hosts
    if ours; then
        echo "vendor stand-in already running (pid $(cat "$PIDFILE"))"
        return 0
    fi
    rm -f "$PIDFILE"
    if listening; then
        echo "port $PORT on 127.0.0.1 is taken by another process" >&2
        return 1
    fi
    VENDOR_DIR="$OUT" VENDOR_PORT="$PORT" nohup "${PYTHON:-python3}" "$HERE/server.py" \
        >>"$OUT/server.log" 2>&1 </dev/null &
    local pid=$!
    echo "$pid" >"$PIDFILE"
    local i
    for ((i = 0; i < 100; i++)); do
        if ! kill -0 "$pid" 2>/dev/null; then
            echo "vendor stand-in exited; last log lines:" >&2
            tail -n 20 "$OUT/server.log" >&2
            rm -f "$PIDFILE"
            return 1
        fi
        if listening; then
            echo "vendor stand-in listening on 127.0.0.1:$PORT (pid $pid, log $OUT/server.log)"
            return 0
        fi
        sleep 0.1
    done
    echo "vendor stand-in did not accept connections within 10 s" >&2
    stop
    return 1
}

stop() {
    if ours; then
        local pid i; pid=$(cat "$PIDFILE")
        kill "$pid" 2>/dev/null || true
        for ((i = 0; i < 50; i++)); do kill -0 "$pid" 2>/dev/null || break; sleep 0.1; done
        kill -0 "$pid" 2>/dev/null && kill -9 "$pid" 2>/dev/null || true
        echo "vendor stand-in stopped (pid $pid)"
    fi
    rm -f "$PIDFILE"
}

case "${1:-}" in
    start) start ;;
    stop) stop ;;
    *) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
