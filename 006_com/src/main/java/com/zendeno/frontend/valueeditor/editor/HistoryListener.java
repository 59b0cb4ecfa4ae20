/*
 * Bound through DeleteKeyHandler to an editor's combo box. On each removal it saves that editor's
 * history model, ignoring the new count.
 */
package com.zendeno.frontend.valueeditor.editor;

import com.welneria.framework.gui.RemovalListener;

class HistoryListener implements RemovalListener {
    final ValueEditor editor;

    HistoryListener(ValueEditor editor) {
        this.editor = editor;
    }

    public void onRemoved(int newCount) {
        editor.history.save();
    }
}
