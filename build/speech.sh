#!/bin/sh
# Lays Debian's en-us acoustic model, a dictionary pruned to the words of the app's grammars
# and keyword lists, and the spoken prompt clips under <target-dir>/generated-assets/speech/,
# packed as APK assets.
# Usage: build/speech.sh <project-dir> <target-dir>      Needs: pocketsphinx-en-us, flite, vorbis-tools.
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

# The prompt clips, spoken by flite from the app's wording (strings.xml) and answer words
# (grammar.json), as Ogg Vorbis (oggenc). A clip is made again when either source is newer.
R=$1/src/main/res/values/strings.xml
J=$1/src/main/assets/speech/grammar.json
string() { sed -n "s|.*<string name=\"$1\">\(.*\)</string>.*|\1|p" "$R"; }
# The word_lang of grammar $1's answer with value $2.
word() {
  awk -v g="\"$1\":" -v v="$2" '$1 == g { on = 1; next } /^ *\]/ { on = 0 }
    on && match($0, /"value": -?[0-9]+/) && substr($0, RSTART + 9, RLENGTH - 9) == v {
      sub(/.*"word_lang": "/, ""); sub(/".*/, ""); print; exit }' "$J"
}
say() {
  [ "$OUT/$1" -nt "$R" ] && [ "$OUT/$1" -nt "$J" ] && return
  mkdir -p "$(dirname "$OUT/$1")"
  flite -voice slt -t "$2" -o "$OUT/say.wav"
  oggenc -Q -o "$OUT/$1" "$OUT/say.wav"
  rm "$OUT/say.wav"
}
say clips/intro.ogg "$(string introduction_prompt)"
say clips/intro_test.ogg "$(string introduction_prompt_test)"
say clips/between.ogg "$(string next_hive_prompt2)"
say clips/between2.ogg "$(string next_hive_prompt2)"
say clips/hive.ogg "$(string hive_number_question)"
say clips/next.ogg "$(string next_hive_question)"
say clips/population.ogg "$(string population_frames_question)"
say clips/brood.ogg "$(string brood_frames_question)"
say clips/queen_color.ogg "$(string queen_color_question)"
say clips/comment.ogg "$(string comment2_question)"
say clips/paused.ogg "$(string paused_inspection_prompt)"
# Feedback on an answer, played whatever its value: hive number 0, queen 3, population 5, brood 7;
# the comment's (17) has a clip for each value.
say feedback/0.ogg "$(string hive_number_feedback)."
say feedback/3.ogg "$(string queen_color_feedback)."
say feedback/5.ogg "$(string population_frames_feedback)."
say feedback/7.ogg "$(string brood_frames_feedback)."
for v in 0 1 2; do say feedback/17_$v.ogg "$(word end_comment $v)."; done
# Suggestions <grammar type>_<value>: "say" and the answer; type 1 the numbers, 4 the colours.
say suggestions/1_0.ogg "$(string say) $(word small_numbers 0)."
for v in $(seq 1 20); do say suggestions/1_$v.ogg "$(string say) $(word numbers $v)."; done
for v in 1 2 3 4 5; do say suggestions/4_$v.ogg "$(string say) $(word color $v)."; done
