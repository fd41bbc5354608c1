#!/usr/bin/env bash
# Starts the app: launches HomeActivity under Robolectric (phone, or TV with "./start.sh tv"),
# prints the text on screen and writes build-output/home-<device>.png.
set -euo pipefail
cd "$(dirname "$0")"
bash build-support/install-android-tools.sh
exec mvn -B -ntp -q test -Dtest=AppStartTest -Dsurefire.failIfNoSpecifiedTests=false -Dvhx.device="${1:-phone}"
