package app.graph.layout;

/**
 * Describes an unordered pair of LayoutItems.  This is used to package
 * up a pair of possibly conflcting objects for membership testing in
 * a hash-table.
 */
class UnorderedPair {

	LayoutItem first;
	LayoutItem second;
        private final ProbeSettings owner;

	public UnorderedPair(ProbeSettings owner, LayoutItem first, LayoutItem second) {
                this.owner = owner;
		this.first = first;
		this.second = second;
	}

	public boolean equals(Object o) {
		if (o instanceof UnorderedPair) {
			UnorderedPair other = (UnorderedPair) o;
			// Matches ids in either order, so (a, b) equals (b, a).
			return (LayoutItem.idOf(first) == LayoutItem.idOf(other.first) && LayoutItem.idOf(second) == LayoutItem.idOf(other.second)) ||
					(LayoutItem.idOf(first) == LayoutItem.idOf(other.second) && LayoutItem.idOf(second) == LayoutItem.idOf(other.first));
		}
		return false;
	}
	
	public int hashCode() {
		// XOR is symmetric, which keeps the hash consistent with the order-free equals; a pair of
		// one item with itself hashes to 0.
		return first.hashCode() ^ second.hashCode();
	}
}
