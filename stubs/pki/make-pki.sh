#!/bin/sh
# Makes the PKI files of the stand-ins (run in stubs/pki): the server key store, the client
# certificate of the stand-in user "operator", an untrusted client certificate, the trust store
# (server + operator) and the client certificates the HTTPS connector accepts (all three).
# Password of all: changeit.
set -e
P=changeit
rm -f ./*.p12 ./*.cer
for who in server operator untrusted; do
  cn=$who; [ $who = server ] && cn=localhost; [ $who = untrusted ] && cn=operator
  keytool -genkeypair -alias $who -keyalg RSA -keysize 2048 -validity 36500 \
    -dname "CN=$cn, O=Quantum stand-in $who" -ext "SAN=dns:localhost,ip:127.0.0.1" \
    -keystore $who.p12 -storetype PKCS12 -storepass $P -keypass $P
done
for who in server operator untrusted; do
  keytool -exportcert -alias $who -keystore $who.p12 -storepass $P -file $who.cer
  [ $who = untrusted ] || keytool -importcert -noprompt -alias $who -file $who.cer -keystore truststore.p12 -storetype PKCS12 -storepass $P
  keytool -importcert -noprompt -alias $who -file $who.cer -keystore clients.p12 -storetype PKCS12 -storepass $P
done
rm -f ./*.cer
