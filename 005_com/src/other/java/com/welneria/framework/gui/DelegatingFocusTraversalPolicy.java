/*
 * Focus traversal policy that forwards all five lookups to a private LayoutFocusTraversalPolicy. A
 * subclass overrides only the lookups it wants to change and keeps layout-order traversal for the
 * rest.
 */
package com.welneria.framework.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.FocusTraversalPolicy;

import javax.swing.LayoutFocusTraversalPolicy;

public abstract class DelegatingFocusTraversalPolicy extends FocusTraversalPolicy {

	/**
	 * One delegate per policy instance; it is never replaced.
	 */
	private LayoutFocusTraversalPolicy delegate = new LayoutFocusTraversalPolicy();

	@Override
	public Component getComponentAfter(Container aContainer, Component aComponent) {
		return delegate.getComponentAfter(aContainer, aComponent);
	}

	@Override
	public Component getComponentBefore(Container aContainer, Component aComponent) {
		return delegate.getComponentBefore(aContainer, aComponent);
	}

	@Override
	public Component getFirstComponent(Container aContainer) {
		return delegate.getFirstComponent(aContainer);
	}

	@Override
	public Component getLastComponent(Container aContainer) {
		return delegate.getLastComponent(aContainer);
	}

	@Override
	public Component getDefaultComponent(Container aContainer) {
		return delegate.getDefaultComponent(aContainer);
	}

}
