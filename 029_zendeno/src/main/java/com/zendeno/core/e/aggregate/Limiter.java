package com.zendeno.core.e.aggregate;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * Accepts every node once per item, so an object is counted only once for each node it reaches.
 */
public class Limiter {

	private final Set<Node> accepted = Collections.newSetFromMap(new IdentityHashMap<>());

	/**
	 * Starts a new item: every node is accepted again.
	 */
	public void beginItem() {
		accepted.clear();
	}

	/**
	 * @return true the first time the node is seen for the current item
	 */
	public boolean accepts(Node node) {
		return accepted.add(node);
	}
}
