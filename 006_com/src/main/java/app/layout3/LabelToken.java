/*
 * Immutable string wrapper; toString returns the stored text as given.
 */
package app.layout3;

final class LabelToken {

    private final String text;

    LabelToken(String str) {
        this.text = str;
    }

    public String toString() {
        return this.text;
    }
}
