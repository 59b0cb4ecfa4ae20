/*
 * Requires implementers to expose a public clone that may throw CloneNotSupportedException.
 */
package com.zendeno.core.model;

public interface Duplicable
        extends Cloneable {

    public abstract Object clone()
            throws CloneNotSupportedException;
}
