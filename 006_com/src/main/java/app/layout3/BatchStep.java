/*
 * Works through a batch of nodes for a RuleGroup one node per step, keeping its place in index so
 * a later advance resumes there. For each node it pushes a filter task over outgoing edges and a
 * clip task over incoming edges onto owner.tasks, runs them at once, and pops each one that
 * finishes. Work pauses whenever the owner's queue is non-empty.
 */
package app.layout3;

import app.linked.Node3;
import java.util.ArrayList;

final class BatchStep implements Task {
	private final RuleGroup owner;
	private final ArrayList items;
	private int index;

	BatchStep(RuleGroup owner, ArrayList items) {
		this.owner = owner;
		this.items = items;
	}

	public boolean advance() {
		final boolean debug = DiagramNode.debugFlag;
		// 1 while the last queued filter cursor has not finished
		int work = 0;
		int total = items.size();
		int reached;
		for (;;) {
			if (index < total) {
				boolean idle = owner.queue.isEmpty();
				if (debug) {
					reached = idle ? 1 : 0;
					break;
				}
				if (idle) {
					Node3 feature = (Node3) items.get(index);
					FilterCursor filterCursor = new FilterCursor(owner, feature);
					owner.tasks.add(filterCursor);
					work = 1;
					ClipCursor clipCursor = new ClipCursor(owner, feature);
					// The clip task's slot is recorded so it can be popped by position; the filter
					// task sits just below it.
					int clipIndex = owner.tasks.size();
					owner.tasks.add(clipCursor);
					if (clipCursor.advance()) {
						owner.tasks.remove(clipIndex);
						if (owner.queue.isEmpty() && filterCursor.advance()) {
							owner.tasks.remove(owner.tasks.size() - 1);
							work = 0;
						}
					}
					index++;
					continue;
				}
			}
			reached = index;
			break;
		}
		// True once every node was taken and the last filter run here finished, e.g. total 3 with
		// index 3 gives 3 > 2.
		boolean complete = reached > total - 1 && work == 0;
		return complete;
	}
}
