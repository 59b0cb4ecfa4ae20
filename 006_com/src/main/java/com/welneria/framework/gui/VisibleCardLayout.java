package com.welneria.framework.gui;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;

/**
 * Card layout that sizes the container to its first visible component.
 */
public class VisibleCardLayout extends CardLayout {

	/**
	 * Sizes the container to its first visible child instead of the largest card, plus insets and
	 * twice the gaps. For example, with 5/5 insets, hgap 2 and a 100-wide card the width is
	 * 5+5+100+4=114.
	 */
	public void show(Container container, String cardName){
		super.show(container,cardName);
	}
	/**
	 * Determines the preferred size of the container argument using
	 * this card layout.
	 * @param parent  the parent container in which to do the layout
	 */
	public Dimension preferredLayoutSize(Container parent) {
		Dimension dim = new Dimension(0, 0);
		synchronized (parent.getTreeLock()) {
			Component visibleComppnent = findFirstVisible(parent);
			// With no visible child, only insets and gaps are counted.
			if (visibleComppnent != null)
				dim = visibleComppnent.getPreferredSize();
			dim = addInsets(parent, dim);
		}
		return dim;
	}


	/**
	 * Calculates the minimum size for the specified panel.
	 * @param parent the container in which to do the layout
	 */
	public Dimension minimumLayoutSize(Container parent) {
		Dimension dim = new Dimension(0, 0);
		synchronized (parent.getTreeLock()) {
			Component visibleComppnent = findFirstVisible(parent);
			if (visibleComppnent != null)
				dim = visibleComppnent.getMinimumSize();
			dim = addInsets(parent, dim);
		}
		return dim;
	}

	private Dimension addInsets(Container parent, Dimension dim) {
		Insets insets = parent.getInsets();
		return new Dimension(insets.left + insets.right + dim.width + getHgap() * 2,
				insets.top + insets.bottom + dim.height + getVgap() * 2);
	}

	private Component findFirstVisible(Container parent) {
		for (int j = 0; j < parent.getComponentCount(); j++) {
			Component comp = parent.getComponent(j);
			if (comp.isVisible())
				return comp;
		}
		return null;
	}

}
