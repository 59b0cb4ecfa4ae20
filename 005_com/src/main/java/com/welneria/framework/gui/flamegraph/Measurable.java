/*
 * Contract for objects that report their size for a given graphics context.
 */
package com.welneria.framework.gui.flamegraph;

import java.awt.Dimension;
import java.awt.Graphics2D;

public interface Measurable {
	Dimension measure(Graphics2D g);
}
