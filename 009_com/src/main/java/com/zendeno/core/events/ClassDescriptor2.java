package com.zendeno.core.events;

/**
 * A named node of a tree of T, as DumpVisitor prints it.
 */
public interface ClassDescriptor2<T> {

    String getName();
}
