package com.zendeno.agent.util.reflect;

/**
 * Placeholder for uninitialized reflective fields, methods and classes.
 */

@SuppressWarnings({"UnusedDeclaration"})
class Placeholder {
    // Public so that getField and getMethod find it; it serves only as the NO_FIELD and NO_METHOD
    // identity.
    public Object a;

    @SuppressWarnings({"EmptyMethod"})
    public void a() {
    }
}
