#!/usr/bin/env bash
# The start: runs the add-on inside the host app stand-in under Robolectric.
# Usage: ./start.sh SCREEN [ACTION ...]   (see README.md: screens and actions)
set -euo pipefail
cd "$(dirname "$0")"
mkdir -p target
printf '%s\n' "${@:-home}" > target/start-args.txt
mvn -q -B test-compile exec:exec -Dexec.executable=java -Dexec.classpathScope=test \
  "-Dexec.args=-Drobolectric.usePreinstrumentedJars=false -Dstart.argsFile=target/start-args.txt -cp %classpath:target/aar/monitor/classes.jar start.Start"
