/*
 * Base view whose preferred size is the corner size of its PreferredSizeSource owner; subclasses
 * choose which scroll offsets it follows.
 */
package com.welneria.framework.gui.scroll;

import java.awt.Dimension;

public abstract class SizedScrollComponent extends CachedView {

    public SizedScrollComponent(PreferredSizeSource modelOwner, ScrollPanel scrollView) {
        super(modelOwner, scrollView);
    }

    @Override
    public Dimension getPreferredSize() {
        return ((PreferredSizeSource) getOwner()).getCornerSize();
    }
}
