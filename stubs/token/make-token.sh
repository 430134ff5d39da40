#!/usr/bin/env bash
# STAND-IN for the A3 token: makes a SoftHSM2 token (Debian's softhsm2, a real PKCS#11 library)
# with user PIN 1234 holding three RSA 2048 keys and their certificates:
#   "Titular Valido"       issued by the backend stand-in's test CA   -> Válido
#   "Titular Revogado"     issued by it and listed on its CRL         -> Revogado
#   "Titular Autoassinado" self-signed                                -> Não ICP-Brasil
# Usage: make-token.sh DATA_DIR BACKEND_PORT JAR   (SOFTHSM2_CONF must point into DATA_DIR)
set -euo pipefail
data=$1 port=$2 jar=$3
here=$(cd "$(dirname "$0")" && pwd)
lib=/usr/lib/softhsm/libsofthsm2.so

mkdir -p "$data/softhsm/tokens"
printf 'directories.tokendir = %s\nobjectstore.backend = file\nlog.level = ERROR\n' \
    "$data/softhsm/tokens" > "$SOFTHSM2_CONF"
softhsm2-util --init-token --free --label "A3 Stand-in" --pin 1234 --so-pin 12345678 >/dev/null

java -cp "$jar" "$here/../backend/SigningBackendStub.java" token-certs "$port" "$data/backend" "$data/token-certs"

printf 'name = SoftHSM\nlibrary = %s\n' "$lib" > "$data/softhsm/sunpkcs11.cfg"
for entry in "valid:Titular Valido" "revoked:Titular Revogado" "selfsigned:Titular Autoassinado"; do
    keytool -importkeystore -noprompt \
        -srckeystore "$data/token-certs/${entry%%:*}.p12" -srcstoretype PKCS12 -srcstorepass stand-in \
        -srcalias key -destalias "${entry#*:}" \
        -destkeystore NONE -deststoretype PKCS11 -deststorepass 1234 \
        -providerClass sun.security.pkcs11.SunPKCS11 -providerArg "$data/softhsm/sunpkcs11.cfg"
done
rm -rf "$data/token-certs"
echo "Token made: label 'A3 Stand-in', PIN 1234, library $lib"
