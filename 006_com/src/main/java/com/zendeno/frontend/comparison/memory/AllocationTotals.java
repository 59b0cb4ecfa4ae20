/*
 * Mutable pair of self size and self allocation count, filled by the call-tree builder.
 */
package com.zendeno.frontend.comparison.memory;

class AllocationTotals
{
	public long size;
	public int count;
}
