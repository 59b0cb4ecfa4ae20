// Stand-in for the commercial JIDE class of this name (com.jidesoft.editor.tokenmarker), written only with the members this project calls.
package com.jidesoft.editor.tokenmarker;

import com.jidesoft.editor.KeywordMap;

/** Token marker for Java source: the C marker with the Java keywords. */
public class JavaTokenMarker extends CTokenMarker {
    public JavaTokenMarker() {
        super(false, javaKeywords());
    }

    private static KeywordMap javaKeywords() {
        KeywordMap k = new KeywordMap(false);
        for (String w : new String[]{"package", "import"}) {
            k.add(w, Token.KEYWORD2);
        }
        for (String w : new String[]{"byte", "char", "short", "int", "long", "float", "double", "boolean", "void",
                "class", "interface", "enum", "record", "var"}) {
            k.add(w, Token.KEYWORD3);
        }
        for (String w : new String[]{"abstract", "final", "private", "protected", "public", "static", "synchronized",
                "native", "volatile", "transient", "strictfp", "break", "case", "continue", "default", "do", "else",
                "for", "if", "instanceof", "new", "return", "switch", "while", "throw", "try", "catch", "extends",
                "finally", "implements", "throws", "this", "null", "super", "true", "false", "assert", "yield",
                "sealed", "permits"}) {
            k.add(w, Token.KEYWORD1);
        }
        return k;
    }
}
