/*
 * Walks the nodes of the owner's current layer backward, queuing a visit action for each and
 * cutting the nodes into batches at each group start. Each batch becomes a BatchStep that is run
 * at once and popped if it completes. A node's action runs and is popped only when no batch is
 * left unfinished; otherwise it stays on owner.tasks below the batch. Iteration pauses whenever
 * the owner queue is non-empty.
 */
package app.layout3;

import app.linked.Node3;
import java.util.ArrayList;
import java.util.Iterator;

final class RuleCursor implements Task {
	private final RuleGroup owner;
	private final Iterator iterator;
	private ArrayList pending;

	RuleCursor(RuleGroup owner) {
		this.owner = owner;
		iterator = owner.helper.backwardNodes(owner.helper.layer(owner.depth));
		pending = new ArrayList();
	}

	public boolean advance() {
		final boolean debug = DiagramNode.debugFlag;
		// 1 while the last queued batch has not finished
		int work = 0;
		boolean hasMore;
		for (;;) {
			if (!iterator.hasNext() || !owner.queue.isEmpty()) {
				hasMore = iterator.hasNext();
				break;
			}
			Node3 feature = (Node3) iterator.next();
			ElementAction action = new ElementAction(owner, feature);
			int actionIndex = owner.tasks.size();
			owner.tasks.add(action);
			// Example: nodes A, B, C with C starting a group give a batch of A and B here, and C
			// then opens the next pending list.
			if (owner.helper.startsGroup(feature) && !pending.isEmpty()) {
				BatchStep batch = new BatchStep(owner, pending);
				int batchIndex = owner.tasks.size();
				owner.tasks.add(batch);
				work = 1;
				if (batch.advance()) {
					owner.tasks.remove(batchIndex);
					work = 0;
				}
				pending = new ArrayList();
			}
			pending.add(feature);
			if (work != 0) {
				continue;
			}
			boolean applied = action.advance();
			if (debug) {
				hasMore = applied;
				break;
			}
			if (!applied) {
				continue;
			}
			owner.tasks.remove(actionIndex);
		}
		if (!hasMore && !pending.isEmpty()) {
			BatchStep batch = new BatchStep(owner, pending);
			int batchIndex = owner.tasks.size();
			owner.tasks.add(batch);
			work = 1;
			if (batch.advance()) {
				owner.tasks.remove(batchIndex);
				work = 0;
			}
			pending = new ArrayList();
		}
		boolean complete = !iterator.hasNext() && work == 0;
		return complete;
	}
}
