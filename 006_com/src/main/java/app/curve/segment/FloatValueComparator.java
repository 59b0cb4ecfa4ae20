package app.curve.segment;

import app.linked.Node3;
import graph.transform.NumberUtil;
import java.util.Comparator;

final  class FloatValueComparator implements Comparator {
		final float[] values;

	// Creates a FloatValueComparator over the given values.
	FloatValueComparator(float[] values) {
			this.values = values;
		}

		// Compares two objects by their associated float values.
		public int compare(Object o1, Object o2) {
			Node3 n1 = (Node3) o1, n2 = (Node3) o2;
			return NumberUtil.compare(values[n1.index()], values[n2.index()]);
		}
	}
