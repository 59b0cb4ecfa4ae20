/*
 * Empty abstract base type for a heap walker selection, stored by history edits and handed back to
 * screens.
 */
package com.zendeno.frontend.heapwalker;

public abstract class HeapSelection
{
}
