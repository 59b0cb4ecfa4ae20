/*
 * Keeps the list of display items for a heap walker view; the setter stores the caller's own list,
 * not a copy.
 */
package com.zendeno.frontend.viewstate;

import com.zendeno.frontend.display.base.items.DisplayItem;
import com.zendeno.frontend.views.heapwalker.HeapWalkerState;

import java.util.List;

public class ItemsState extends HeapWalkerState {
	private List<DisplayItem> items;

	public List<DisplayItem> getItems() {
		return items;
	}

	public void setItems(List<DisplayItem> items) {
		this.items = items;
	}
}
