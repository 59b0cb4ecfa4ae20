/*
 * Linked candidate holding a sidetrack heap node, an index and a delta; clone copies shallowly.
 */
package graph.centrality;

class Candidate implements Cloneable {
	SidetrackNode heapNode;
	int index;
	double delta;
	Candidate next;
	
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException x) {
			throw new InternalError("Bogus");
		}
	}
}
