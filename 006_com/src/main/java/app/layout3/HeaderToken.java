/*
 * Immutable wrapper that hands back its string through toString.
 */
package app.layout3;

final class HeaderToken {

    private final String text;

    HeaderToken(String str) {
        this.text = str;
    }

    public String toString() {
        return this.text;
    }
}
