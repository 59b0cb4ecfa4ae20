/*
 * Accepts a Bend exactly when its selected flag is set.
 */
package app.layout3;

import graph.transform.ObjectFilter;

class SelectedLabelFilter implements ObjectFilter {
	
	public boolean accept(Object obj) {
		return ((Bend)obj).isSelected();
	}
}
