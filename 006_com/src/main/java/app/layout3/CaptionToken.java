/*
 * Immutable wrapper whose toString returns the wrapped string, even null.
 */
package app.layout3;

final class CaptionToken {

    private final String text;

    CaptionToken(String str) {
        this.text = str;
    }

    public String toString() {
        return this.text;
    }
}
