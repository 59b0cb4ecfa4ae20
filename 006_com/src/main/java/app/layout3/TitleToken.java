/*
 * Wraps one string immutably and returns it from toString.
 */
package app.layout3;

final class TitleToken {

    private final String val;

    TitleToken(String str) {
        this.val = str;
    }

    public String toString() {
        return this.val;
    }
}
