#!/usr/bin/env bash
# Starts the real program (Launcher) on Linux against the stand-ins for the hosts this machine
# lacks; on Linux the program takes its macOS path. Run as root: it installs Debian packages and
# puts the stand-ins of /usr/bin/security and /usr/bin/plutil at the paths the program names.
#   stubs/run-linux.sh [X_DISPLAY]        (default: $DISPLAY, else :0)
# Settings: BACKEND_PORT (default 8099), STUB_DATA (default stubs/.data), WEBSOCKET_PORT.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
stubs=$root/stubs
data=${STUB_DATA:-$stubs/.data}
port=${BACKEND_PORT:-8099}
jar=$root/target/sign-certificate-desktop-1.0.0.jar
export DISPLAY=${1:-${DISPLAY:-:0}}

missing=()
for pkg in softhsm2 python3 openssl maven libgtk-3-0; do
    dpkg -s "$pkg" >/dev/null 2>&1 || missing+=("$pkg")
done
if [ ${#missing[@]} -gt 0 ]; then
    apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${missing[@]}" >/dev/null
fi
[ -f "$jar" ] || (cd "$root" && mvn -B -q package -DskipTests)

# macOS host: the two commands at the paths the program runs, and the KeychainStore provider.
install -m 755 "$stubs/macos/security" /usr/bin/security
install -m 755 "$stubs/macos/plutil" /usr/bin/plutil
mkdir -p "$data/classes" "$data/classpath" "$HOME/.java/signer"
javac -d "$data/classes" "$stubs/macos/KeychainStoreStub.java"

# ITI's CA list and the CRL come from the backend stand-in: Demoiselle's own setting points there.
base=http://127.0.0.1:$port
cat > "$data/classpath/chain-icpbrasil-config.properties" <<PROPS
url_local_ac_list=$base/iti/ac-list.zip
url_local_ac_list_sha512=$base/iti/ac-list.sha512
url_iti_ac_list=$base/iti/ac-list.zip
url_iti_ac_list_sha512=$base/iti/ac-list.sha512
local_dir=$data
PROPS

# Signing backend stand-in, stopped with the program.
java -cp "$jar" "$stubs/backend/SigningBackendStub.java" serve "$port" "$data/backend" &
backend=$!
trap 'kill $backend 2>/dev/null || true' EXIT
for _ in $(seq 1 60); do
    (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null && break
    sleep 0.5
done

# A3 token: SoftHSM2, made once.
export SOFTHSM2_CONF=$data/softhsm2.conf
[ -n "$(ls -A "$data/softhsm/tokens" 2>/dev/null)" ] || bash "$stubs/token/make-token.sh" "$data" "$port" "$jar"

export SENIOR_API_BASE_URL=$base
export PKCS11_DRIVER=/usr/lib/softhsm/libsofthsm2.so
java -Djava.security.properties="$stubs/macos/keychain.security" \
    -cp "$jar:$data/classes:$data/classpath" br.com.quabelix.signcertificatedesktop.Launcher
