package com.zendeno.core.heap;

/**
 * A node content that serves as the template for the contents of a {@link CallTree}: each node's
 * content is a clone of it, then read from the stream.
 */
public interface ExtraCarrier extends Cloneable {

    Object clone() throws CloneNotSupportedException;
}
