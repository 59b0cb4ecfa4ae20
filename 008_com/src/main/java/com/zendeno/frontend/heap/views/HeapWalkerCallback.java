/*
 * Declares three no-argument notification methods: refresh, start and stop.
 */
package com.zendeno.frontend.heap.views;

public interface HeapWalkerCallback {
	public void onRefresh();
	public void onStart();
	public void onStop();
}
