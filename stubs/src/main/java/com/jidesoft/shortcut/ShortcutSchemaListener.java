// Stand-in for the commercial JIDE class of this name (com.jidesoft.shortcut), written only with the members this project calls.
package com.jidesoft.shortcut;

import java.util.EventListener;

/** Told when the shortcuts of a {@link ShortcutSchemaManager} change. */
public interface ShortcutSchemaListener extends EventListener {
    void shortcutSchemaChanged(ShortcutSchemaEvent e);
}
