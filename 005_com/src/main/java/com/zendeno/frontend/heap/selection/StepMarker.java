/*
 * Declares an empty abstract base type with no members of its own.
 */
package com.zendeno.frontend.heap.selection;

public abstract class StepMarker {
}
