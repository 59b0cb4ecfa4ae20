/*
 * Orders group items by how many items their group entry holds, looked up in one of the owner's
 * two maps. The flag passed at construction picks the primary map, though SortFlags.ALT_ORDER can
 * redirect even that case to the owner map.
 */
package app.sort;

import graph.transform.NumberUtil;

import java.util.Comparator;

class SizeComparator implements Comparator {
	private final ChangeListener2 owner;
	private final boolean primary;

	public int compare(Object obj1, Object obj2) {
		int i;
		int j;
		GroupItem item1 = (GroupItem) obj1;
		GroupItem item2 = (GroupItem) obj2;

		if (this.primary) {
			// Each compared item needs an entry in the chosen map; a missing one makes the items
			// lookup throw a NullPointerException.
			i = ((GroupEntry) ChangeListener2.getPrimaryMap(this.owner).get(
					item1)).items.size();
			j = ((GroupEntry) ChangeListener2.getPrimaryMap(this.owner).get(
					item2)).items.size();

			if (SortFlags.ALT_ORDER != 0) {
				i = ((GroupEntry) ChangeListener2.getOwnerMap(this.owner).get(
						item1)).items.size();
				j = ((GroupEntry) ChangeListener2.getOwnerMap(this.owner).get(
						item2)).items.size();
			}
		} else {
			i = ((GroupEntry) ChangeListener2.getOwnerMap(this.owner).get(item1))
					.items.size();
			j = ((GroupEntry) ChangeListener2.getOwnerMap(this.owner).get(item2))
					.items.size();
		}

		// The second item's count is passed first, reversing NumberUtil.compare's order on the
		// counts.
		return NumberUtil.compare(j, i);
	}

	SizeComparator(ChangeListener2 changelistener2, boolean flag) {
		this.owner = changelistener2;
		this.primary = flag;
	}
}
