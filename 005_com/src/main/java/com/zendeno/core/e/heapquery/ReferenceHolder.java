/*
 * Declares an empty public class with no fields or methods.
 */
package com.zendeno.core.e.heapquery;

public class ReferenceHolder {
}
