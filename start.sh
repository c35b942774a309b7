#!/usr/bin/env bash
# Starts the app under Robolectric: bash start.sh CALLS_FILE [key=value ...]
# The key=value words are the eSIM web activity's launch extras (url, deeplink, udid, ...).
set -e
calls=$(realpath "$1")
shift
cd "$(dirname "$0")"
bash prepare.sh
mvn -q -B test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false -Dcalls="$calls" -Dextras="$*"
