package com.zendeno.core.calltree;

/**
 * A call tree node that stands for a description (a payload, a label) rather than a method.
 */
public interface DescribedNode {

    String getDescription();
}
