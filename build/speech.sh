#!/bin/sh
# Lays Debian's en-us acoustic model and a dictionary pruned to the words of the app's grammars
# and keyword lists under <target-dir>/generated-assets/speech/, packed as APK assets.
# Usage: build/speech.sh <project-dir> <target-dir>      Needs: pocketsphinx-en-us.
set -eu
M=/usr/share/pocketsphinx/model/en-us
G=${1:?usage: $0 <project-dir> <target-dir>}/src/main/assets/speech/grammars
OUT=${2:?usage: $0 <project-dir> <target-dir>}/generated-assets/speech
mkdir -p "$OUT/en-us"
cp -u "$M"/en-us/* "$OUT/en-us/"
# Words of the JSGF rule bodies and of the keyphrases; each with its alternate pronunciations.
sed -e '/^public/!{/\//!d}' -e 's/^public <[^>]*> =//' -e 's|/.*/||' "$G"/*.gram "$G"/*.kws |
  tr -c 'a-z\n' '\n' | sed '/^$/d' | sort -u |
  awk 'NR == FNR { w[$1] = 1; next } { k = $1; sub(/\(.*/, "", k) } k in w' - "$M/cmudict-en-us.dict" \
  > "$OUT/cmudict-en-us.dict"
