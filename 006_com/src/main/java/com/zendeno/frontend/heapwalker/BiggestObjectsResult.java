/*
 * Holds the biggest-object list fetched for one sort mode; the public tree field starts out null.
 */
package com.zendeno.frontend.heapwalker;

import com.zendeno.frontend.heapwalker.biggest.ObjectTreeModel;

import java.util.List;

public class BiggestObjectsResult {

	public List objects;
	public ObjectTreeModel tree;

	public BiggestObjectsResult(List objects) {
		this.objects = objects;
	}
}
