#!/usr/bin/env bash
# The app's start: the stub server, then the app in Robolectric (AppStart), then the server stops.
cd "$(dirname "$0")/.."
java -Djavax.net.ssl.keyStore=stubs/stub.p12 -Djavax.net.ssl.keyStorePassword=stubpass stubs/StubServer.java &
server=$!
trap 'kill $server' EXIT
until (exec 3<>/dev/tcp/localhost/80) 2>/dev/null; do sleep 0.2; done
mvn -q -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
