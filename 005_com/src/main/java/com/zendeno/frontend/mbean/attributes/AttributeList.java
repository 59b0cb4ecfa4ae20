/*
 * Root collector that the tree builder fills with top-level rows in arrival order; ValueView later
 * reads this same mutable list and appends to it.
 */
package com.zendeno.frontend.mbean.attributes;

import com.zendeno.telemetry2.ChildCollector;

import java.util.ArrayList;
import java.util.List;

public class AttributeList implements ChildCollector<ViewItem> {
	private List<ViewItem> items = new ArrayList<>();

	public List<ViewItem> getItems() {
		return items;
	}

	@Override
	public void addNode(ViewItem viewItem) {
		items.add(viewItem);
	}
}
