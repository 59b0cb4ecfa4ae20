/*
 * Builds the keyword map used for Java syntax colouring, optionally with extra words, and provides
 * the list of built-in keywords. Both uses share one builder: a KeywordMap subclass that can
 * record each added name in order. As a result, getKeywords returns exactly the words the map
 * receives.
 */
package com.welneria.javaeditor;

import com.jidesoft.editor.KeywordMap;
import com.jidesoft.editor.tokenmarker.CTokenMarker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class JavaKeywords extends CTokenMarker {
    private static List<String> keywordList;
    
    public static List<String> getKeywords() {
        // Built once by running the builder with no extras and a recording list. The result holds
        // the 51 built-in words in insertion order, starting with package and import.
        if (keywordList == null) {
            List<String> names = new ArrayList<String>();
            createKeywordMap(null, names);
            keywordList = Collections.unmodifiableList(names);
        }
        return keywordList;
    }
    
    public static KeywordMap createKeywordMap(List<String> extraKeywords) {
        return createKeywordMap(extraKeywords, null);
    }
    
    /**
     * When recordArray is not null it receives every added name, extras included; the public
     * overload passes null.
     */
    private static KeywordMap createKeywordMap(List<String> extraKeywords, final List<String> recordArray) {
        KeywordMap keywords = new KeywordMap(false) {
            @Override
            public void add(String name, byte id) {
                if (recordArray != null) recordArray.add(name); 
                super.add(name, id);
            }
        };
        
        // Extra words are added first, all with id 4, before any built-in word.
        if (extraKeywords != null) {
            for (String k: extraKeywords) {
                keywords.add(k, (byte) 4);
            }
        }
        
        // The ids group the words: 7 for package and import, 8 for primitive types, void, class,
        // interface and enum, and 6 for the rest.
        keywords.add("package", (byte) 7);
        keywords.add("import", (byte) 7);

        keywords.add("byte", (byte) 8);
        keywords.add("char", (byte) 8);
        keywords.add("short", (byte) 8);
        keywords.add("int", (byte) 8);
        keywords.add("long", (byte) 8);
        keywords.add("float", (byte) 8);
        keywords.add("double", (byte) 8);
        keywords.add("boolean", (byte) 8);
        keywords.add("void", (byte) 8);
        keywords.add("class", (byte) 8);
        keywords.add("interface", (byte) 8);

        keywords.add("abstract", (byte) 6);
        keywords.add("final", (byte) 6);
        keywords.add("private", (byte) 6);
        keywords.add("protected", (byte) 6);
        keywords.add("public", (byte) 6);
        keywords.add("static", (byte) 6);
        keywords.add("synchronized", (byte) 6);
        keywords.add("native", (byte) 6);
        keywords.add("volatile", (byte) 6);
        keywords.add("transient", (byte) 6);

        keywords.add("break", (byte) 6);
        keywords.add("case", (byte) 6);
        keywords.add("continue", (byte) 6);
        keywords.add("default", (byte) 6);
        keywords.add("do", (byte) 6);
        keywords.add("else", (byte) 6);
        keywords.add("for", (byte) 6);
        keywords.add("if", (byte) 6);
        keywords.add("instanceof", (byte) 6);
        keywords.add("new", (byte) 6);
        keywords.add("return", (byte) 6);
        keywords.add("switch", (byte) 6);
        keywords.add("while", (byte) 6);

        keywords.add("throw", (byte) 6);
        keywords.add("try", (byte) 6);
        keywords.add("catch", (byte) 6);
        keywords.add("extends", (byte) 6);
        keywords.add("finally", (byte) 6);
        keywords.add("implements", (byte) 6);
        keywords.add("throws", (byte) 6);

        keywords.add("this", (byte) 6);
        keywords.add("null", (byte) 6);
        keywords.add("super", (byte) 6);
        keywords.add("true", (byte) 6);
        keywords.add("false", (byte) 6);
        
        keywords.add("strictfp", (byte) 6);  
        keywords.add("assert", (byte) 6);
        // enum is added last but shares id 8 with the type words.
        keywords.add("enum", (byte) 8);
        
        return keywords;
    }
    
    /**
     * customKeywords may be null, which gives only the built-in words; the map is passed to the
     * CTokenMarker constructor together with false.
     */
    public JavaKeywords(List<String> customKeywords) {
        super(false, createKeywordMap(customKeywords));
    }
    
}
