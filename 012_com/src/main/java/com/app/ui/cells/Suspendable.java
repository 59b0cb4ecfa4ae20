/*
 * A single switch that components can implement to be put on hold.
 */
package com.app.ui.cells;

public interface Suspendable
{
	public void setSuspended(boolean b);
}
