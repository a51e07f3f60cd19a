#!/bin/bash
# Stops what start.sh started, by PID, and waits until each has exited.
cd "$(dirname "$0")/run" 2>/dev/null || exit 0
shopt -s nullglob
alive() { local s; s=$(ps -o stat= -p "$1" 2>/dev/null); [ -n "$s" ] && [[ $s != Z* ]]; }
for f in *.pid; do
  pid=$(cat "$f"); kill "$pid" 2>/dev/null
  for i in $(seq 50); do alive "$pid" || break; sleep 0.1; done
  rm -f "$f"
done
exit 0
