/*
 * Search variant whose work begins when push queues a backward RuleCursor over the current layer.
 */
package app.layout3;

import app.tree.GraphEditorHelper;

class RuleGroup extends SearchBase {
	RuleGroup(Graph target, GraphEditorHelper helper, int maxDepth) {
		super(target, helper, maxDepth);
	}

	void push() {
		RuleCursor ruleCursor = new RuleCursor(this);
		tasks.add(ruleCursor);
	}
}
