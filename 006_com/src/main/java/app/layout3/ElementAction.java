/*
 * Single-step task that hands one node to the owner's visit method and always reports itself
 * finished.
 */
package app.layout3;

import app.linked.Node3;

final class ElementAction implements Task {
	private final RuleGroup owner;
	private final Node3 feature;

	ElementAction(RuleGroup owner, Node3 feature) {
		this.owner = owner;
		this.feature = feature;
	}

	public boolean advance() {
		owner.visit(feature);
		return true;
	}
}
