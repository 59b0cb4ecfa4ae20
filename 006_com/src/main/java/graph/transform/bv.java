package graph.transform;

import b.c.d;

import java.util.Map;

/**
 * Factory for data maps.
 */
public final class bv {
    private bv() {
    }

    /**
     * A data map that keeps its values in the given map (which it writes through to).
     */
    public static d c(Map values) {
        return new d(values);
    }
}
