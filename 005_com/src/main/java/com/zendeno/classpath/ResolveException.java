package com.zendeno.classpath;

/**
 * Thrown when a type descriptor cannot be resolved into a return type and argument types.
 */
public class ResolveException extends Exception {
    public ResolveException() {
        super();
    }
}
