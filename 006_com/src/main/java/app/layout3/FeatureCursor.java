/*
 * Walks the nodes of the owner's current layer forward, marking each visited and queuing an
 * incoming-edge emitter and a visit task for it on owner.tasks. Nodes are gathered into lists that
 * close at each group-start node, the starter included, and each list becomes a NodeListTask.
 * Tasks are run as soon as they are pushed and popped when they finish, and iteration pauses
 * whenever the owner queue is non-empty.
 */
package app.layout3;

import app.linked.Node3;
import java.util.ArrayList;
import java.util.Iterator;

final class FeatureCursor implements Task {
	private final NodeSearch owner;
	private final Iterator iterator;
	private ArrayList pending;

	FeatureCursor(NodeSearch owner) {
		this.owner = owner;
		iterator = owner.helper.forwardNodes(owner.helper.layer(owner.depth));
		pending = new ArrayList();
	}

	public boolean advance() {
		final boolean debug = DiagramNode.debugFlag;
		// number of tasks left queued that have not finished yet
		int work = 0;
		boolean hasMore;
		for (;;) {
			if (!iterator.hasNext() || !owner.queue.isEmpty()) {
				hasMore = iterator.hasNext();
				break;
			}
			Node3 feature = (Node3) iterator.next();
			owner.visited.set(feature.index());
			pending.add(feature);
			// The node was added just before, so a group start closes a list that ends with
			// itself; the next list starts empty.
			if (owner.helper.startsGroup(feature) && !pending.isEmpty()) {
				NodeListTask listTask = new NodeListTask(owner, pending);
				owner.tasks.add(listTask);
				work++;
				pending = new ArrayList();
			}
			FeatureEmitter emitter = new FeatureEmitter(owner, feature);
			int emitterIndex = owner.tasks.size();
			owner.tasks.add(emitter);
			work++;
			NodeVisitTask visitTask = new NodeVisitTask(owner, feature);
			int visitIndex = owner.tasks.size();
			owner.tasks.add(visitTask);
			work++;
			// An unfinished visit task leaves both it and the emitter queued for the owner to
			// resume, and work keeps counting them.
			if (!visitTask.advance()) {
				continue;
			}
			owner.tasks.remove(visitIndex);
			work--;
			boolean idle = owner.queue.isEmpty();
			if (debug) {
				hasMore = idle;
				break;
			}
			if (!idle || !emitter.advance()) {
				continue;
			}
			owner.tasks.remove(emitterIndex);
			work--;
			// While work still counts unfinished tasks pushed here, the task now on top of
			// owner.tasks gets one more step and is popped if it finishes.
			if (work <= 0 || !owner.queue.isEmpty()) {
				continue;
			}
			int lastTask = owner.tasks.size() - 1;
			Task last = (Task) owner.tasks.get(lastTask);
			if (last.advance()) {
				owner.tasks.remove(lastTask);
				work--;
			}
		}
		// When the iterator is drained, nodes gathered since the last group start form a final
		// list task.
		if (!hasMore && !pending.isEmpty()) {
			NodeListTask listTask = new NodeListTask(owner, pending);
			int listIndex = owner.tasks.size();
			owner.tasks.add(listTask);
			work++;
			if (listTask.advance()) {
				owner.tasks.remove(listIndex);
				work--;
			}
			pending = new ArrayList();
		}
		boolean complete = !iterator.hasNext() && work == 0;
		return complete;
	}
}
