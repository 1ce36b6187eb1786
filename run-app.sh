#!/usr/bin/env bash
# Starts the backend stand-in (stubs/api) and launches the app in its host here, Robolectric:
# SplashActivity -> MainActivity, then prints what the screen shows (and target/screen.png).
# PORT (default 18080) and LATEST_VERSION (default 3.0.2: no update offered) may be set.
set -euo pipefail
cd "$(dirname "$0")"
port=${PORT:-18080}
java stubs/api/ApiServer.java "$port" "${LATEST_VERSION:-3.0.2}" &
api=$!
trap 'kill $api 2>/dev/null' EXIT
for _ in $(seq 100); do (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null && break; sleep 0.2; done
API_URL="http://127.0.0.1:$port/" mvn -B -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false
