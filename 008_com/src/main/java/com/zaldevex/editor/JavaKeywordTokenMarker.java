/*
 * Builds the keyword table for Java syntax highlighting and a token marker that uses it. A single
 * builder fills a KeywordMap first with optional extra words and then with the fixed Java words,
 * each paired with a byte id. getKeywords runs that builder with no extras and a recording list so
 * it can expose the fixed words. createKeywordMap and the constructor run it with the caller's
 * extras and no recording.
 */
package com.zaldevex.editor;

import com.jidesoft.editor.KeywordMap;
import com.jidesoft.editor.tokenmarker.CTokenMarker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class JavaKeywordTokenMarker extends CTokenMarker {

    /**
     * Cached unmodifiable list of the fixed words, filled on the first getKeywords call.
     */
    private static List<String> keywords;

    /**
     * The list is built once by passing a recording list to buildKeywordMap and discarding the
     * map; later calls return the cached list. Because extras are null here, only the fixed words
     * appear, in the order they are added.
     */
    public static List<String> getKeywords() {
        if (keywords == null) {
            List<String> k = new ArrayList<String>();
            buildKeywordMap(null, k);
            keywords = Collections.unmodifiableList(k);
        }
        return keywords;
    }

    public static KeywordMap createKeywordMap(List<String> extraKeywords) {
        return buildKeywordMap(extraKeywords, null);
    }

    /**
     * A new map is returned on each call. When saveKeywords is non-null, the overridden add also
     * appends every word to it, and that is how getKeywords collects its list.
     */
    private static KeywordMap buildKeywordMap(List<String> extraKeywords, final List<String> saveKeywords) {
        KeywordMap keywordMap = new KeywordMap(false) {
            @Override
            public void add(String keyword, byte id) {
                if (saveKeywords != null) {
                    saveKeywords.add(keyword);
                }
                super.add(keyword, id);
            }
        };

        // Caller-supplied words go in first, with id 4, ahead of the fixed words. A null list adds
        // nothing.
        if (extraKeywords != null) {
            for (String name : extraKeywords) {
                keywordMap.add(name, (byte) 4);
            }
        }

        keywordMap.add("package", (byte) 7);
        keywordMap.add("import", (byte) 7);

        keywordMap.add("byte", (byte) 8);
        keywordMap.add("char", (byte) 8);
        keywordMap.add("short", (byte) 8);
        keywordMap.add("int", (byte) 8);
        keywordMap.add("long", (byte) 8);
        keywordMap.add("float", (byte) 8);
        keywordMap.add("double", (byte) 8);
        keywordMap.add("boolean", (byte) 8);
        keywordMap.add("void", (byte) 8);

        keywordMap.add("class", (byte) 8);
        keywordMap.add("interface", (byte) 8);

        keywordMap.add("abstract", (byte) 6);
        keywordMap.add("final", (byte) 6);
        keywordMap.add("private", (byte) 6);
        keywordMap.add("protected", (byte) 6);
        keywordMap.add("public", (byte) 6);
        keywordMap.add("static", (byte) 6);
        keywordMap.add("synchronized", (byte) 6);
        keywordMap.add("native", (byte) 6);
        keywordMap.add("volatile", (byte) 6);
        keywordMap.add("transient", (byte) 6);

        keywordMap.add("break", (byte) 6);
        keywordMap.add("case", (byte) 6);
        keywordMap.add("continue", (byte) 6);
        keywordMap.add("default", (byte) 6);
        keywordMap.add("do", (byte) 6);
        keywordMap.add("else", (byte) 6);
        keywordMap.add("for", (byte) 6);
        keywordMap.add("if", (byte) 6);
        keywordMap.add("instanceof", (byte) 6);
        keywordMap.add("new", (byte) 6);
        keywordMap.add("return", (byte) 6);
        keywordMap.add("switch", (byte) 6);
        keywordMap.add("while", (byte) 6);
        keywordMap.add("throw", (byte) 6);
        keywordMap.add("try", (byte) 6);
        keywordMap.add("catch", (byte) 6);
        keywordMap.add("extends", (byte) 6);
        keywordMap.add("finally", (byte) 6);
        keywordMap.add("implements", (byte) 6);
        keywordMap.add("throws", (byte) 6);

        keywordMap.add("this", (byte) 6);
        keywordMap.add("null", (byte) 6);
        keywordMap.add("super", (byte) 6);
        keywordMap.add("true", (byte) 6);
        keywordMap.add("false", (byte) 6);

        keywordMap.add("strictfp", (byte) 6);
        keywordMap.add("assert", (byte) 6);

        keywordMap.add("enum", (byte) 8);

        return keywordMap;
    }

    /**
     * Each instance gets its own freshly built map, so a different set of extra words needs a new
     * marker.
     */
    public JavaKeywordTokenMarker(List<String> extraKeywords) {
        super(false, createKeywordMap(extraKeywords));
    }

}
