/*
 * Read-only view of four nodes keyed by side.
 */
package app.layout.orthogonal.support;

import app.linked.Node3;

interface Sides {

	Node3 getTop();

	Node3 getBottom();

	Node3 getLeft();

	Node3 getRight();
}
