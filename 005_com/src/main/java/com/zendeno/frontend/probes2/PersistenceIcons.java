/*
 * Maps a numeric persistence operation code to one of five icons. The icons are loaded once, when
 * the class initialises, and every caller shares them.
 */
package com.zendeno.frontend.probes2;

import com.zendeno.frontend.DialogUtil;

import javax.swing.Icon;

public class PersistenceIcons {
    private static final Icon removeIcon = DialogUtil.getIcon("persistence_remove_16.png");
    private static final Icon updateIcon = DialogUtil.getIcon("persistence_update_16.png");
    private static final Icon insertIcon = DialogUtil.getIcon("persistence_insert_16.png");
    private static final Icon queryIcon = DialogUtil.getIcon("persistence_query_16.png");
    private static final Icon fetchIcon = DialogUtil.getIcon("persistence_get_16.png");

    /**
     * Several codes share one icon: 0 to 3 give the query icon, 5 and 8 the remove icon, and 7 and
     * 9 the update icon. For example, 8 returns removeIcon.
     */
    public static Icon getIconForOperation(int operation) {
        switch(operation) {
            case 0:
            case 1:
            case 2:
            case 3:
                return queryIcon;
            case 4:
                return fetchIcon;
            case 5:
            case 8:
                return removeIcon;
            case 6:
                return insertIcon;
            case 7:
                return updateIcon;
            case 9:
                return updateIcon;
            // Any code outside 0 to 9 yields null, so callers must cope with having no icon.
            default:
                return null;
        }
    }
}
