/*
 * Immutable holder whose toString returns the stored string unchanged.
 */
package app.layout3;

final class FooterToken {

    private final String str;

    FooterToken(String str) {
        this.str = str;
    }

    public String toString() {
        return this.str;
    }
}
