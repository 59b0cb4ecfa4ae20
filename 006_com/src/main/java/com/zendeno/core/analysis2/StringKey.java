/*
 * Identifies a duplicate string by its text and a prefix length, where -1 means the text is the
 * whole string. Equality and hashing cover both fields and allow null text. describe returns the
 * text itself, or for a prefix of 20 returns first 20 chars followed by the quoted text.
 */
package com.zendeno.core.analysis2;

class StringKey {
    private String text;
    private int prefixLength;

    StringKey(String text, int prefixLength) {
        this.text = text;
        this.prefixLength = prefixLength;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) { return true; }
        if ((o == null) || (getClass() != o.getClass())) { return false; }

        StringKey stringKey = (StringKey) o;

        if (prefixLength != stringKey.prefixLength) { return false; }
        if (text != null ? !text.equals(stringKey.text) : stringKey.text != null) { return false; }

        return true;
    }

    @Override
    public int hashCode() {
        int result = text != null ? text.hashCode() : 0;
        result = 31 * result + prefixLength;
        return result;
    }

    public String describe() {
        return prefixLength == -1 ? text : "first " + prefixLength + " chars of \"" + text + "\"";
    }
}
