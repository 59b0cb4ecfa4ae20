/*
 * Pairs an item with a weight; the natural order is ascending weight, and the items themselves are
 * never compared.
 */
package app.curve.segment;

import graph.transform.NumberUtil;

final class WeightedItem implements Comparable {
	double weight;
	Object item;
	
	WeightedItem(double weight, Object item) {
		this.weight = weight;
		this.item = item;
	}
	
	public int compareTo(Object o2) {
		return NumberUtil.compare(weight, ((WeightedItem) o2).weight);
	}
}
