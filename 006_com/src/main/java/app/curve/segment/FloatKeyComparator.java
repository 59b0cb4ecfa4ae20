/*
 * Orders nodes ascending by the float stored at each node's index in the given array.
 */
package app.curve.segment;

import java.util.Comparator;

import app.linked.Node3;
import graph.transform.NumberUtil;

final class FloatKeyComparator implements Comparator {

	final float[] values;

	FloatKeyComparator(float[] values) {
		this.values = values;
	}
	
	public int compare(Object o1, Object o2) {
		return NumberUtil.compare(values[((Node3) o1).index()], values[((Node3) o2).index()]);
	}
	
}
