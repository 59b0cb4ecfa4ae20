package com.zendeno.core.data;

import java.util.List;

/**
 * Item list data holding class nodes.
 */
public class ClassNodeList extends ItemListData {

	public ClassNodeList() {
	}

	public ClassNodeList(List<ItemListData.Item> nodes) {
		super(nodes);
	}

}
