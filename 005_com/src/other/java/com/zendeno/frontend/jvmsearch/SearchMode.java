/*
 * Lists the wizard's three JVM search choices; each label is read from the message bundle when the
 * enum initializes and is what toString returns.
 */
package com.zendeno.frontend.jvmsearch;

import com.zendeno.frontend.panels.MessageBundle;

public enum SearchMode {

    COMMON_LOCATIONS(MessageBundle.getMessage("jvm.search.mode.common.locations")),
    LOCAL_HARD_DRIVES(MessageBundle.getMessage("jvm.search.mode.local.hard.drives")),
    NONE(MessageBundle.getMessage("jvm.search.mode.none"));

    private final String label;

    SearchMode(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }
}
