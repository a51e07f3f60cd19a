#!/bin/bash
# Starts the stand-ins in stubs/run (PIDs in *.pid): Debian's icecast2 on 127.0.0.1:8000 fed by
# ezstream with three looping tones (/live.mp3, /jazz.mp3, /news.mp3), and backend.py on
# 127.0.0.1:443 with a certificate made here. Resets the backend's data to stubs/seed.
set -euo pipefail
cd "$(dirname "$0")"
./stop.sh
mkdir -p run && RUN=$PWD/run
rm -rf run/data && cp -r seed run/data
if [ ! -s run/truststore.p12 ]; then
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=backend stand-in" \
    -addext "subjectAltName=DNS:admin.station.example,DNS:stations.radio-sync.example,DNS:ads.radio.example,DNS:radio-backend.example" \
    -keyout run/key.pem -out run/cert.pem 2>/dev/null
  keytool -importcert -noprompt -alias backend -file run/cert.pem -keystore run/truststore.p12 \
    -storetype PKCS12 -storepass changeit >/dev/null 2>&1
fi
python3 backend.py serve > run/backend.log 2>&1 & echo $! > run/backend.pid

sed "s#@RUN@#$RUN#" icecast.xml > run/icecast.xml
icecast2 -c run/icecast.xml > run/icecast.log 2>&1 & echo $! > run/icecast.pid
for i in $(seq 100); do   # the status page is briefly malformed at start: wait for server_id
  curl -sf http://127.0.0.1:8000/status-json.xsl 2>/dev/null | grep -q server_id && break; sleep 0.1; done
for m in live:440 jazz:660 news:550; do
  n=${m%%:*}
  [ -s run/$n.mp3 ] || sox -V1 -n -r 44100 -c 2 -b 16 -t wav - synth 10 sine ${m##*:} vol 0.5 | lame --quiet -b 128 - run/$n.mp3
  sed "s#@RUN@#$RUN#; s#@MOUNT@#$n#g" ezstream.xml > run/ezstream-$n.xml && chmod 600 run/ezstream-$n.xml
  ezstream -c run/ezstream-$n.xml > run/ezstream-$n.log 2>&1 & echo $! > run/ezstream-$n.pid
done
for i in $(seq 100); do
  [ "$(curl -s http://127.0.0.1:8000/status-json.xsl | grep -o '"listenurl"' | wc -l)" = 3 ] &&
    curl -sf --cacert run/cert.pem --resolve ads.radio.example:443:127.0.0.1 \
      'https://ads.radio.example/app_api/ads.php?action=list' >/dev/null && exit 0
  sleep 0.1
done
echo "stand-ins did not come up; see stubs/run/*.log" >&2; exit 1
