/*
 * Immutable string carrier; toString returns exactly what was stored.
 */
package app.layout3;

final class SuffixToken {

    private final String text;

    SuffixToken(String str) {
        this.text = str;
    }

    public String toString() {
        return this.text;
    }
}
