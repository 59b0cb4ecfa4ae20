/*
 * Maps an integer operation code to one of five persistence icons that load once, when the class
 * initializes.
 */
package com.zendeno.frontend.probe.ui;

import com.zendeno.frontend.FrontendUi;

import javax.swing.Icon;

public class PersistenceIcons {
    private static final Icon removeIcon = FrontendUi.loadImage("persistence_remove_16.png");
    private static final Icon updateIcon = FrontendUi.loadImage("persistence_update_16.png");
    private static final Icon insertIcon = FrontendUi.loadImage("persistence_insert_16.png");
    private static final Icon queryIcon = FrontendUi.loadImage("persistence_query_16.png");
    private static final Icon getIcon = FrontendUi.loadImage("persistence_get_16.png");

    /**
     * Codes 0 to 3 share the query icon, 5 and 8 share the remove icon, and 7 and 9 share the
     * update icon. Any other code, including a negative one, returns null.
     */
    public static Icon getOperationIcon(int operation) {
        switch (operation) {
            case 0:
            case 1:
            case 2:
            case 3:
                return queryIcon;

            case 4:
                return getIcon;

            case 5:
            case 8:
                return removeIcon;

            case 6:
                return insertIcon;

            case 7:
                return updateIcon;

            case 9:
                return updateIcon;
        }

        return null;
    }
}
