package app.layout3;

import java.awt.Component;

/**
 * Receives the child additions and removals of a container that ContainerChangeListener watches.
 */
interface ContainerOwner {
	void childAdded(Component c);

	void childRemoved(Component c);
}
