/*
 * An item list of thread value entries, either empty or built from a given list.
 */
package com.zendeno.core.data;

import com.zendeno.core.comm.data.ThreadValues;

import java.util.List;

public class ClassNodeList extends ItemListData {

	public ClassNodeList() {
	}

	public ClassNodeList(List<ThreadValues.Entry> nodes) {
		super(nodes);
	}

}
