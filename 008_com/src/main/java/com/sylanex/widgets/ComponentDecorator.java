/*
 * A single operation that applies a change to a given Swing component.
 */
package com.sylanex.widgets;

import javax.swing.JComponent;

/**
 * Decorates a component.
 */
public interface ComponentDecorator {
	public void decorate(JComponent component);
}
