package com.zendeno.core.heap;

/**
 * A value shown under a label, like the thread states.
 */
public interface Named {

  String getLabel();
}
