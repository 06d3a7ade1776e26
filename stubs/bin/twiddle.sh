#!/usr/bin/env bash
# Stand-in for JBoss AS 4.2's bin/twiddle.sh (stubs/java/.../Twiddle): gets and sets attributes
# and invokes operations of a running server's MBeans. $TWIDDLE_OPTS goes to the JVM.
cd "$(dirname "$0")/../.."
exec java $TWIDDLE_OPTS -cp "target/classes:$(cat target/classpath.txt)" com.solrotix.marcus.stubs.Twiddle "$@"
