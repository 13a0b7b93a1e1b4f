#!/usr/bin/env bash
# The example that starts the plug-in (see README): makes the run folder run/, starts the download
# stand-in and the stand-in server with the plug-in jar and the three properties that point the plug-in
# at the download stand-in, and leaves the server's console open. Videos go in run/plugins/CineFrame/media/.
set -e
cd "$(dirname "$0")/.."
top=$PWD
JAVA_HOME=${JAVA_HOME:-$(ls -d /usr/lib/jvm/temurin-*-jdk-* | sort -V | tail -1)}
port=${DOWNLOADS_PORT:-8766}
base=http://127.0.0.1:$port
mkdir -p run/plugins/CineFrame/media
cd run
"$JAVA_HOME/bin/java" -cp "$top/stubs/target/classes" standin.DownloadServer "$port" &
downloads=$!
trap 'kill $downloads' EXIT
until (exec 3<>/dev/tcp/127.0.0.1/$port) 2>/dev/null; do sleep 0.2; done
"$JAVA_HOME/bin/java" -Djava.awt.headless=true \
    -Dcineframe.ffmpeg.cdn=$base/cdn/ \
    -Dcineframe.lut.url=$base/cdn/rgb_to_map.bin \
    -Dcineframe.turbojpeg.releases=$base/libjpeg-turbo/libjpeg-turbo/releases \
    -cp "$top/stubs/target/classes:$top/stubs/target/lib/*:$top/target/CineFrame.jar" standin.StandInServer
