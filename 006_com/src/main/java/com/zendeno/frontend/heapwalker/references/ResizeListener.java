/*
 * On each resize of the options panel, invalidates its description label and validates the view
 * again so the label's layout is worked out for the new size.
 */
package com.zendeno.frontend.heapwalker.references;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class ResizeListener extends ComponentAdapter {
    final PathToRootOptionsPanel outer;

    ResizeListener(PathToRootOptionsPanel outer) {
        this.outer = outer;
    }

    @Override
    public void componentResized(ComponentEvent e) {
        outer.descriptionLabel.invalidate();
        outer.validateView();
    }
}
