/*
 * Immutable holder for one string, returned as is by toString.
 */
package app.layout3;

final class PrefixToken {

    private final String str;

    PrefixToken(String str) {
        this.str = str;
    }

    public String toString() {
        return this.str;
    }
}
