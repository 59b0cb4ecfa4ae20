/*
 * Immutable holder of a string, given back unchanged by toString.
 */
package app.layout3;

final class TooltipToken {

    private final String val2;

    TooltipToken(String str) {
        this.val2 = str;
    }

    public String toString() {
        return this.val2;
    }
}
