#!/bin/sh
# Installs the classes.jar of each Android library (AAR) that the build needs as a plain jar in the
# local Maven repository, since Maven puts no AAR on a class path: React Native's from its npm
# package, the WeChat SDK's and androidx.test:monitor's (Robolectric needs it) from Maven Central.
set -e
work=$(mktemp -d)
trap 'rm -rf "$work"' EXIT

for gav in com.facebook.react:react-native:0.66.4 com.tencent.mm.opensdk:wechat-sdk-android:6.8.0 \
    androidx.test:monitor:1.8.0; do
  IFS=: read -r g a v <<END
$gav
END
  # Already installed: the jar resolves offline.
  mvn -B -q -o dependency:get -Dartifact="$gav" -Dtransitive=false >/dev/null 2>&1 && continue
  if [ "$a" = react-native ]; then
    (cd "$work" && npm pack -q "react-native@$v" >/dev/null && tar xzf "react-native-$v.tgz" \
      && mv "package/android/com/facebook/react/react-native/$v/react-native-$v.aar" .)
  else
    mvn -B -q dependency:copy -Dartifact="$gav:aar" -DoutputDirectory="$work"
  fi
  (cd "$work" && rm -f classes.jar && unzip -q "$a-$v.aar" classes.jar)
  mvn -B -q install:install-file -Dfile="$work/classes.jar" -DgroupId="$g" -DartifactId="$a" \
    -Dversion="$v" -Dpackaging=jar -DgeneratePom=true
done
