/*
 * Marker object that ProbesView uses as the monitor guarding its snapshotSource field.
 */
package com.zendeno.frontend.views;

class ProbesLock
{
	final ProbesView view;

	ProbesLock(ProbesView view)
	{
		this.view = view;
	}
}
