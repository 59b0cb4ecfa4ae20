/*
 * Orders Pairing objects by their hits field, highest first, so a sort puts the most-hit
 * candidates at the front; equal hits compare as 0.
 */
package app.diagram.route;

import java.util.Comparator;

class HeightComparator implements Comparator {
	
	private final LabelPlacer placer;
	
	HeightComparator(LabelPlacer p) {
		placer = p;
	}
	
	public int compare(Object o1, Object o2) {
		Pairing higher = (Pairing)o1;
		Pairing lower = (Pairing)o2;
		
		// better candidate will get tested first
		if (higher.hits > lower.hits)
			return -1;
		else if (higher.hits < lower.hits)
			return  1;
		else
			return 0;
	}
}
