/*
 * Singleton Guava converter between text and Character that keeps only the first character of the
 * input.
 */
package com.zendeno.frontend.value.converters;

import com.google.common.base.Converter;

public class CharacterConverter extends Converter<String, Character> {
    private static final CharacterConverter INSTANCE = new CharacterConverter();

    public static CharacterConverter getInstance() {
        return INSTANCE;
    }

    private CharacterConverter() {
    }

    protected Character parse(String s) {
        // An empty string is rejected with an empty message. Longer input is cut, so "abc" becomes
        // 'a' and formats back as "a".
        if (s.length() < 1) {
            throw new IllegalArgumentException("");
        }

        return s.charAt(0);
    }

    protected String format(Character c) {
        return c.toString();
    }

    protected String doBackward(Character o) {
        return format(o);
    }

    protected Character doForward(String o) {
        return parse(o);
    }
}
