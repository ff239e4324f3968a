#!/bin/sh
# The start: the stand-in SIP server (sipp, stubs/sipp/server.xml) on 127.0.0.1, then the app under
# Robolectric (AppStart). Usage: stubs/start.sh EXTENSION PASSWORD [PORT] [APP_PASSWORD]
# The server's account is EXTENSION with PASSWORD; the app is given APP_PASSWORD (PASSWORD unless given).
set -e
cd "$(dirname "$0")/.."
ext=${1:?extension} password=${2:?password} port=${3:-5070} app_password=${4:-$2}
mkdir -p target
sipp -sf stubs/sipp/server.xml -i 127.0.0.1 -p "$port" -set user "$ext" -set pw "$password" -nostdin > target/sipp-server.log 2>&1 &
trap 'kill $! 2>/dev/null' EXIT
mvn -q -B test -Dtest=AppStart -Dstart.extension="$ext" -Dstart.password="$app_password" -Dstart.port="$port" | sed 's/\x1b\[[0-9;]*m//g' |
	grep -E '^  |screen |service |status '
