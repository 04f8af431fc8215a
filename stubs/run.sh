#!/usr/bin/env bash
# Starts the stand-in webMethods Integration Server (host.Host) on a server directory.
#   usage: stubs/run.sh [DIR]     (DIR defaults to target/server of the repository)
# Builds when needed, copies stubs/server to DIR when DIR does not exist yet, then runs the host with
# DIR as working directory; the host reads "<service> [name=value ...] [@file.xml ...]" lines from stdin.
set -euo pipefail
stubs=$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)
root=$(dirname "$stubs")
dir=${1:-$root/target/server}
case "$dir" in /*) ;; *) dir=$PWD/$dir ;; esac

cp_file=$root/target/classpath.txt
if [ ! -f "$cp_file" ] || [ ! -f "$root/target/classes/host/Host.class" ] ||
	[ -n "$(find "$root/pom.xml" "$root/src/main" "$stubs/src" -newer "$cp_file" -print -quit)" ]; then
	mkdir -p "$root/target"
	if ! (cd "$root" && mvn -q -B compile dependency:build-classpath -Dmdep.outputFile="$cp_file" >"$root/target/build.log" 2>&1); then
		cat "$root/target/build.log" >&2
		exit 1
	fi
	touch "$cp_file"
fi

if [ ! -e "$dir" ]; then
	mkdir -p "$(dirname "$dir")"
	cp -R "$stubs/server" "$dir"
fi

cd "$dir"
exec java -Diw.test.update.url="file:$stubs/release-feed.properties" \
	-cp "$root/target/classes:$(cat "$cp_file")" host.Host
