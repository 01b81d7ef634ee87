#!/usr/bin/env bash
# Roda um comando (por exemplo: mvn -B test) com o substituto dos servidores (servidor.js) no ar:
# instala os módulos npm, faz o certificado de app.example e app-server.example e o guarda de
# confiança do Java, sobe o servidor, roda o comando e para o servidor.
set -euo pipefail
cd "$(dirname "$0")"
npm ci --no-audit --no-fund --silent
rm -rf certificado && mkdir certificado
openssl req -x509 -newkey rsa:2048 -nodes -days 7 -subj /CN=app.example \
    -addext subjectAltName=DNS:app.example,DNS:app-server.example \
    -keyout certificado/chave.pem -out certificado/cert.pem 2>/dev/null
keytool -importcert -noprompt -alias ostomcall -file certificado/cert.pem -storetype PKCS12 \
    -keystore certificado/confianca.p12 -storepass ostomcall >/dev/null 2>&1
node servidor.js &
pid=$!
trap 'kill $pid' EXIT
for i in $(seq 100); do
    kill -0 $pid
    (: </dev/tcp/127.0.0.1/443 && : </dev/tcp/127.0.0.1/"${PORTA:-3000}") 2>/dev/null && break
    sleep 0.2
done
cd ..
"$@"
