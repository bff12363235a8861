#!/bin/sh
# Builds the Java bindings of Debian's pocketsphinx (package edu.cmu.pocketsphinx) and the JNI
# library libpocketsphinx_jni.so that SessionController loads.
# Usage: build/pocketsphinx.sh <target-dir>
#   <target-dir>/generated-sources/swig/  SWIG-generated Java sources
#   <target-dir>/native/                  libpocketsphinx_jni.so
# Needs: swig, swig-pocketsphinx, swig-sphinxbase, libpocketsphinx-dev, libsphinxbase-dev, gcc, a JDK.
set -eu
T=${1:?usage: $0 <target-dir>}
SB=/usr/share/sphinxbase/swig
PS=/usr/share/pocketsphinx/swig
GEN=$T/generated-sources/swig
PKG=$GEN/edu/cmu/pocketsphinx
SO=$T/native/libpocketsphinx_jni.so

# Nothing to do when the library is newer than the script and every SWIG interface file.
if [ -f "$SO" ] && [ -f "$PKG/Decoder.java" ] && \
   [ -z "$(find "$0" "$SB" "$PS" -newer "$SO" -print 2>/dev/null)" ]; then
  exit 0
fi

if [ -z "${JAVA_HOME:-}" ] || [ ! -f "$JAVA_HOME/include/jni.h" ]; then
  JAVA_HOME=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
fi

rm -rf "$PKG"
mkdir -p "$PKG" "$T/native"
W=$(mktemp -d)
trap 'rm -rf "$W"' EXIT

swig -java -package edu.cmu.pocketsphinx -outdir "$PKG" -I"$SB" \
     -o "$W/sphinxbase_wrap.c" "$SB/sphinxbase.i"
swig -java -package edu.cmu.pocketsphinx -outdir "$PKG" -I"$SB" -I"$PS" \
     -o "$W/pocketsphinx_wrap.c" "$PS/pocketsphinx.i"
# shellcheck disable=SC2046
gcc -shared -fPIC -O2 -w -o "$SO.tmp" "$W/sphinxbase_wrap.c" "$W/pocketsphinx_wrap.c" \
    -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
    $(pkg-config --cflags --libs pocketsphinx sphinxbase)
mv "$SO.tmp" "$SO"
