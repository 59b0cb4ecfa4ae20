/*
 * Forwards each child added to or removed from a watched container to the owning ContainerOwner,
 * passing the affected component from the ContainerEvent.
 */
package app.layout3;

import java.awt.Component;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;

final class ContainerChangeListener implements ContainerListener {
	private final ContainerOwner owner;
	
	ContainerChangeListener(ContainerOwner owner) {
		this.owner = owner;
	}
	
	public void componentRemoved(ContainerEvent e) {
		Component c = e.getChild();
		
		owner.childRemoved(c);
	}

	public void componentAdded(ContainerEvent e) {
		Component c = e.getChild();
		
		owner.childAdded(c);
	}
}
