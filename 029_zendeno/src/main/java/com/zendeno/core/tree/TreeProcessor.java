package com.zendeno.core.tree;

/**
 * Base of the processors that walk a call tree and build or filter another from it; T is the
 * processor's own type.
 */
public abstract class TreeProcessor<T extends TreeProcessor<T>> {
}
