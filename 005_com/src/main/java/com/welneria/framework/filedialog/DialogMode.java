/*
 * Three dialog modes, each with a localized label looked up once at class load; toString returns
 * it, so it becomes the OK button text.
 */
package com.welneria.framework.filedialog;

import com.welneria.framework.gui.Messages2;

public enum DialogMode {
    SHOW(Messages2.getString("ok.action")), OPEN(Messages2.getString("open.action")), SAVE(Messages2.getString("save.action"));

    private final String label;

    DialogMode(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }
}
