#!/usr/bin/env bash
# The start: builds the project, starts the Monsoon server stand-in on 127.0.0.1:$MONSOON_PORT
# (default 5985), runs the example of the host's part against it, and stops the server.
set -euo pipefail
cd "$(dirname "$0")/../.."
mvn -q -B install -DskipTests
stubs/monsoon-server/start.sh >/dev/null
trap 'stubs/monsoon-server/stop.sh >/dev/null' EXIT
mvn -q -B -f stubs/example/pom.xml exec:java
