/*
 * Calls searchIfPending when the dialog becomes visible, and that method clears its flag before
 * searching.
 */
package com.welneria.framework.classbrowser;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class ShownListener extends ComponentAdapter {
    final ClassSearchDialog dialog;

    ShownListener(ClassSearchDialog dialog) {
        super();
        this.dialog = dialog;
    }

    @Override
    public void componentShown(ComponentEvent evt) {
        dialog.searchIfPending();
    }
}
