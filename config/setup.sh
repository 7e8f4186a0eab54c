#!/usr/bin/env bash
# Mise en place du serveur EBICS sur cette machine :
# base MariaDB (schéma et données de départ), config.ini et log4j.xml, répertoires de travail,
# magasin PKCS#12 de la banque (AuthenServer, EncrypServer).
# Usage : config/setup.sh [nom de la base, "ebics" par défaut]
set -euo pipefail
ROOT="$(cd "$(dirname "$0")/.." && pwd)"
BASE="${1:-ebics}"

mkdir -p "$ROOT"/var/{tmp,log,msg,out,tst,rlv,keys,preuves/tmp,preuves/echange}
sed -e "s#@ROOT@#$ROOT#g" -e "s#@BASE@#$BASE#g" "$ROOT/config/config.ini.in" > "$ROOT/config/config.ini"
sed -e "s#@ROOT@#$ROOT#g" "$ROOT/config/_std/log4j.xml.in" > "$ROOT/config/_std/log4j.xml"

# Clés de la banque : une paire RSA 2048 et son certificat par usage
KS="$ROOT/var/keys/server.p12"
if [ ! -f "$KS" ]; then
  keytool -genkeypair -alias AuthenServer -keyalg RSA -keysize 2048 -sigalg SHA256withRSA -validity 3650 \
    -dname "CN=EBIXHOST Authentification, O=Banque 99999, C=FR" -ext KeyUsage=digitalSignature \
    -storetype PKCS12 -keystore "$KS" -storepass ebics-srv
  keytool -genkeypair -alias EncrypServer -keyalg RSA -keysize 2048 -sigalg SHA256withRSA -validity 3650 \
    -dname "CN=EBIXHOST Chiffrement, O=Banque 99999, C=FR" -ext KeyUsage=keyEncipherment \
    -storetype PKCS12 -keystore "$KS" -storepass ebics-srv
fi

# Base de données
mariadb -e "DROP DATABASE IF EXISTS \`$BASE\`; CREATE DATABASE \`$BASE\`;
  CREATE USER IF NOT EXISTS 'ebics'@'localhost' IDENTIFIED BY 'ebics';
  CREATE USER IF NOT EXISTS 'ebics'@'127.0.0.1' IDENTIFIED BY 'ebics';
  GRANT ALL ON \`$BASE\`.* TO 'ebics'@'localhost';
  GRANT ALL ON \`$BASE\`.* TO 'ebics'@'127.0.0.1';"
mariadb "$BASE" < "$ROOT/001_mvc/src/main/sql/schema.sql"
mariadb "$BASE" < "$ROOT/001_mvc/src/main/sql/seed.sql"
echo "Configuration : $ROOT/config/config.ini, base : $BASE"
