// Stand-in for the commercial JIDE class of this name (com.jidesoft.shortcut), written only with the members this project calls.
package com.jidesoft.shortcut;

import java.util.EventObject;

/** Tells that the shortcuts, or the active schema, of a {@link ShortcutSchemaManager} changed. */
public class ShortcutSchemaEvent extends EventObject {
    private final int type;
    private final String activeShortcutSchemaName;

    public ShortcutSchemaEvent(Object source, int type, String activeShortcutSchemaName) {
        super(source);
        this.type = type;
        this.activeShortcutSchemaName = activeShortcutSchemaName;
    }

    public int getType() {
        return type;
    }

    public String getActiveShortcutSchemaName() {
        return activeShortcutSchemaName;
    }
}
