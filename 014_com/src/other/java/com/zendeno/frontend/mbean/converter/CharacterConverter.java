/*
 * Converts between text and Character. Parsing keeps the first character, and formatting gives a
 * one-character string, in a stateless singleton.
 */
package com.zendeno.frontend.mbean.converter;

import com.google.common.base.Converter;

public class CharacterConverter extends Converter<String, Character> {
    private static final CharacterConverter INSTANCE = new CharacterConverter();

    public static CharacterConverter getInstance() {
        return INSTANCE;
    }

    private CharacterConverter() {
    }

    protected Character parse(String string) {
        // Empty input throws IllegalArgumentException with an empty message.
        if (string.length() < 1) {
            throw new IllegalArgumentException("");
        }

        // Any further characters are dropped, so "abc" gives 'a'.
        return string.charAt(0);
    }

    protected String format(Character character) {
        return character.toString();
    }

    protected Object doBackward(Object o) {
        return format((Character) o);
    }

    protected Object doForward(Object o) {
        return parse((String) o);
    }
}
