/*
 * Builds one-rule JSGF grammar strings whose alternatives are number words from Grammar, so
 * Grammar.initGrammars must have loaded the numbers list first.
 */
package com.d4d.anelbee.controllers;

import java.util.List;

public class GrammarManager {

    /**
     * Return single digit gram
     */
    public static String singleDigitGram(String grammarName, Integer min, Integer max) {
        String gram = Grammar.getInstance().getStringOfNumber(min);
        // Inclusive range: min 1 and max 3 give w1 | w2 | w3, and a value with no word appears as
        // the text null.
        for (int i = min + 1; i <= max; i++) {
            gram += " | " + Grammar.getInstance().getStringOfNumber(i);
        }
        return "#JSGF V1.0;\n" + String.format("grammar %s;\n", grammarName) + String.format("public <%s> = ( %s ) ;\n", grammarName, gram);
    }

    public static String singleDigitGram(String grammarName,List<Integer> values) {
        String gram = "";
        for (Integer i: values){
            // The separator is added before every word except the first, and an empty list leaves
            // the parentheses empty.
            gram += (gram.isEmpty() ? "" : " | ") + Grammar.getInstance().getStringOfNumber(i);
        }
        return "#JSGF V1.0;\n" + String.format("grammar %s;\n", grammarName) + String.format("public <%s> = ( %s ) ;\n", grammarName, gram);
    }

}
