/*
 * Web link action for the "sales" target that adds the current user name to the query string.
 */
package com.zendeno.frontend.actions2;

import com.zendeno.config.GlobalSettings;
import com.zendeno.config.UserSettings;

public class SalesUrlAction extends WebLinkAction {
    public SalesUrlAction(String toolbarText) {
        super(toolbarText, "sales");
    }

    @Override
    protected String getQueryString() {
        GlobalSettings settings = GlobalSettings.getInstance();
        UserSettings userSettings = settings.getUserSettings();
        // A null or empty user name gives "type=sales&name=" because encode returns an empty
        // string.
        return "type=sales&name=" + encode(userSettings.getUserName());
    }
}
