package com.zendeno.core.heap2;

/**
 * A class dump's reference to an interface the class implements, read and written like any
 * other object reference.
 */
public class MethodDump extends HeapObjectRef {

    public MethodDump() {
    }
}
