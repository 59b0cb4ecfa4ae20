/*
 * Maps persistence operation names or integer type codes to one of five 16-pixel icons, each
 * loaded once when the class initializes. A name is first reduced to a code, and getIconByType
 * then picks the icon, so both entry points use the same table.
 */
package com.zendeno.frontend.probes;

import com.zendeno.agent.probe.hibernate.JpaProbe;
import com.zendeno.frontend.GuiHelper;

import javax.swing.Icon;

public class PersistenceIcons {
    private static final Icon QUERY_ICON = GuiHelper.loadIcon("persistence_query_16.png");
    private static final Icon GET_ICON = GuiHelper.loadIcon("persistence_get_16.png");
    private static final Icon UPDATE_ICON = GuiHelper.loadIcon("persistence_update_16.png");
    private static final Icon INSERT_ICON = GuiHelper.loadIcon("persistence_insert_16.png");
    private static final Icon REMOVE_ICON = GuiHelper.loadIcon("persistence_remove_16.png");

    /**
     * The name is turned into a code through JpaProbe.classifyPrefix and then mapped.
     */
    public static Icon getIconByName(String name) {
        return getIconByType(JpaProbe.classifyPrefix(name));
    }

    public static Icon getIconByType(int type) {
        // Codes 0 to 3 all give the query icon, 5 and 8 give remove, and 7 and 9 give update; any
        // code outside 0 to 9 falls through to null.
        switch (type) {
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
                return UPDATE_ICON;
            case 9:
                return UPDATE_ICON;
        }
        return null;
    }
}
