package com.zendeno.core.heap;

/**
 * Options of the duplicate primitive wrappers inspection: the wrapper type whose instances are
 * grouped by value.
 */
public class DuplicateWrapperOptions {
    private final PrimitiveType wrapper;

    public DuplicateWrapperOptions(PrimitiveType wrapper) {
        this.wrapper = wrapper;
    }

    public PrimitiveType getWrapper() {
        return wrapper;
    }
}
