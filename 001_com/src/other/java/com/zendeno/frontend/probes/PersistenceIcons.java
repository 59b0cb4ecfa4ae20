/*
 * Maps numeric persistence operation codes to one of five icons that are loaded once, when the
 * class is initialized.
 */
package com.zendeno.frontend.probes;

import com.zendeno.frontend.GuiHelper;

import javax.swing.Icon;

public class PersistenceIcons {

    private static final Icon REMOVE_ICON = GuiHelper.loadIcon("persistence_remove_16.png");
    private static final Icon UPDATE_ICON = GuiHelper.loadIcon("persistence_update_16.png");
    private static final Icon INSERT_ICON = GuiHelper.loadIcon("persistence_insert_16.png");
    private static final Icon QUERY_ICON = GuiHelper.loadIcon("persistence_query_16.png");
    private static final Icon GET_ICON = GuiHelper.loadIcon("persistence_get_16.png");

    public static Icon iconForOperation(int operation) {
        // Codes 0 to 3 map to query, 4 to get, 5 and 8 to remove, 6 to insert, and 7 and 9 to
        // update. Any other code falls through to null; for example, 10 or -1 returns null.
        switch (operation) {
        case 0:
        case 1:
        case 2:
        case 3:
            return QUERY_ICON;
        case 4:
            return GET_ICON;
        case 5:
        case 8:
            return REMOVE_ICON;
        case 6:
            return INSERT_ICON;
        case 7:
        case 9:
            return UPDATE_ICON;
        }
        return null;
    }
}
