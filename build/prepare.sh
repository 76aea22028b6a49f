#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the AARs' classes on the class path,
# generates R with Debian's aapt and builds the JNI stand-ins of stubs/native.
# Argument: the JDK home (for jni.h).
set -euo pipefail
JDK="$1"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

# 1. AAR classes: each AAR's classes.jar (and libs/*.jar) onto the compile class path
#    (target/aar-classes, copied into target/classes), the test-only AARs onto the test class path.
mkdir -p "$T/classes" "$T/aar-classes" "$T/test-aar-classes"
for kind in aar test-aar; do
  for aar in "$T/$kind-files"/*.aar; do
    [ -f "$aar" ] || continue
    dir="$T/${kind}s/$(basename "$aar" .aar)"
    rm -rf "$dir"; mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"
  done
done
unjar() { # jar, destination (an empty jar is no error)
  if [ -f "$1" ]; then unzip -qo "$1" -d "$2" -x 'META-INF/*' || [ $? -eq 11 ]; fi
}
for jar in "$T"/aars/*/classes.jar "$T"/aars/*/libs/*.jar; do unjar "$jar" "$T/aar-classes"; done
cp -r "$T/aar-classes/." "$T/classes/"
for jar in "$T"/test-aars/*/classes.jar; do unjar "$jar" "$T/test-aar-classes"; done

# 2. Resources: R.java for the app and each AAR package, and the resources file Robolectric loads.
RES_ARGS=()
PKGS=()
for dir in "$T"/aars/*/; do
  if [ -d "$dir/res" ]; then RES_ARGS+=(-S "$dir/res"); fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && PKGS+=("$pkg")
done
EXTRA=$(IFS=:; echo "${PKGS[*]}")
rm -rf "$T/generated-sources/r"
mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${RES_ARGS[@]}" -A src/main/assets \
  -I "$FRAMEWORK" --extra-packages "$EXTRA" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"

# 3. JNI stand-ins: stubs/native/<name>.c -> target/native/lib<name>.so
mkdir -p "$T/native"
for src in stubs/native/*.c; do
  [ -f "$src" ] || continue
  name=$(basename "$src" .c)
  gcc -shared -fPIC -O2 -I "$JDK/include" -I "$JDK/include/linux" -o "$T/native/lib$name.so" "$src"
done

# 4. Test classes that Robolectric runs in a sandbox of their own (another graphics mode or other
# instrumented packages), and those that attach a device on a link (the app's Bluetooth connection
# manager and serial threads are process-wide): the pom runs each in a JVM of its own.
grep -rlE '@GraphicsMode|instrumentedPackages|BluetoothDeviceLink|PseudoTerminal' src/test/java | sed 's|^src/test/java/||' | sort > "$T/own-jvm-tests.txt"
