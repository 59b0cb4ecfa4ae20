package com.welneria.framework.gui.scroll;

import java.awt.Dimension;

/**
 * Edge painter, which give edge size at runtime.
 */
public interface PreferredSizeSource extends Painter {

    /**
     * Get the annotation area size.
     */
    Dimension getCornerSize();

    /**
     * Whether fill the corner with corner view
     */
    default boolean isFillCorner() {
        // Corners stay unfilled unless an implementation overrides this.
        return false;
    }

}
