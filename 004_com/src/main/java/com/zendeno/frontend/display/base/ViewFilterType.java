/*
 * Lists the two kinds of view filter, payload and classes. Each has a localized label returned by
 * toString and a localized hint that the filter field shows while that type is selected.
 */
package com.zendeno.frontend.display.base;

import com.zendeno.frontend.FrontendMessages;

public enum ViewFilterType {
    PAYLOAD(FrontendMessages.getMessage("view.filter.type.payload"),
            FrontendMessages.getMessage("view.filter.type.hint.payload")),
    CLASSES(FrontendMessages.getMessage("view.filter.type.classes"),
            FrontendMessages.getMessage("view.filter.type.hint.classes"));

    private String label;
    private String hint;

    ViewFilterType(String label, String hint) {
        this.label = label;
        this.hint = hint;
    }

    public String getHint() {
        return hint;
    }

    @Override
    public String toString() {
        return label;
    }
}
