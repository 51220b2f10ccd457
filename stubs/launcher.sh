#!/usr/bin/env bash
# Stand-in for the VellaBex launcher: lays out a new updater session on each run under an appdata
# folder kept between runs, then runs the client in it on Java 21, passing its arguments and stdin on.
#   LOCALAPPDATA        appdata folder (default ~/.vellabex-appdata)
#   VELLABEX_JAVA_HOME  the Java 21 to run on (default JAVA_HOME, else java on the PATH)
#   VELLABEX_CLIENT_JAR the client jar to lay out (default the one the build made)
set -euo pipefail
repo=$(cd "$(dirname "$0")/.." && pwd)
target=$repo/src/main/resources/vellabex-r243-target.properties
channel=$(sed -n 's/^channel=//p' "$target")
case "$(sed -n 's/^installation=//p' "$target")" in
	production) storage=OSastraClient243 ;;
	*) storage=OSastraClient243Staging ;;
esac
appdata=${LOCALAPPDATA:-$HOME/.vellabex-appdata}
mkdir -p "$appdata/$storage/updates/$channel" "$appdata/$storage/profiles/1"
appdata=$(realpath "$appdata")
updates=$appdata/$storage/updates/$channel
last=$(find "$updates" -maxdepth 1 -name 'session-*' -printf '%f\n' | sed 's/session-//' | sort -n | tail -n 1)
session=$updates/session-$(( ${last:-0} + 1 ))
mkdir -p "$session/app/lib"
cp "${VELLABEX_CLIENT_JAR:-$repo/client/target/vellabex-client-243.1.jar}" "$session/app/lib/vellabex-client.jar"
cp "$repo"/client/target/lib/*.jar "$session/app/lib/"
java_home=${VELLABEX_JAVA_HOME:-${JAVA_HOME:-}}
export LOCALAPPDATA=$appdata VELLABEX_READY_FILE=$session/ready
echo "launcher: session $session"
exec "${java_home:+$java_home/bin/}java" -Duser.home="$appdata/$storage/profiles/1" -cp "$session/app/lib/*" net.vellabex.client.VellabexClient243 "$@"
