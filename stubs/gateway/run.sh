#!/usr/bin/env bash
# Starts the stand-in for the video gateway on 127.0.0.1.
# Usage: stubs/gateway/run.sh PORT [DATA_FILE] [--http|--https] [--digest USER PASSWORD]
# Control lines on standard input: alarm ID | camera ID away|back | server ID away|back | savedview ID remove | audio CAMID | requests [N] | posted [N] | push | sessions | quit (each answer ends with a line ".")
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
port="${1:?usage: run.sh PORT [DATA_FILE] [--http|--https] [--digest USER PASSWORD]}"; shift
data="$here/gateway.json"
if [ $# -gt 0 ] && [ "${1#--}" = "$1" ]; then data="$(cd "$(dirname "$1")" && pwd)/$(basename "$1")"; shift; fi
out="${TMPDIR:-/tmp}/stand-in-gateway-classes"
mkdir -p "$out"
javac -nowarn -d "$out" "$here"/src/stubgateway/*.java
exec java -Djava.awt.headless=true -cp "$out" stubgateway.GatewayStandIn "$port" "$data" "$@"
