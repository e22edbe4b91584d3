#!/usr/bin/env bash
# Builds the app and runs all its tests: every test but the printer discovery and the update first,
# then those two in a network namespace of its own, whose loopback carries multicast (so DNS-SD
# never reaches the machine's network) and lets the update server stand-in take port 443.
# Arguments go to the first Maven run.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B test "$@"
unshare --net --map-root-user bash -c 'ip link set lo up && ip link set lo multicast on &&
    ip route add 224.0.0.0/4 dev lo && mvn -B -o test -Dtest=DiscoveryTest,UpdateTest'
