#!/usr/bin/env bash
# Stand-in for JBoss AS 4.2's bin/run.sh: boots the server (stubs/java/.../JBossServer) on the
# classes that `mvn package` built. System properties (-Dname=value) go to the server.
cd "$(dirname "$0")/../.."
exec java --add-opens java.base/java.lang=ALL-UNNAMED --add-opens java.base/java.io=ALL-UNNAMED -cp "target/classes:$(cat target/classpath.txt)" "$@" com.solrotix.marcus.stubs.JBossServer
