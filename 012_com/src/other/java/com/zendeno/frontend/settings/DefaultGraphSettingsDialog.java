/*
 * Graph settings dialog for the session's default graph settings. It supplies null as its settings
 * key and builds itself in the constructor.
 */
package com.zendeno.frontend.settings;

import com.zendeno.frontend.MainFrame;

public class DefaultGraphSettingsDialog extends VerticalAxisSettingsPanel<MainFrame> {

    public DefaultGraphSettingsDialog(MainFrame owner) {
        super(owner);

        buildDialog();
    }

    public String getSettingsKey() {
        return null;
    }

    protected ViewSettings2 getGraphSettings2() {
        return getOwner().getSession().getDefaultGraphSettings();
    }

    protected String getViewName() {
        return "";
    }

    /**
     * Both getters return the same session object, typed as ViewSettings2 and as GraphSettings.
     */
    protected GraphSettings getGraphSettings() {
        return getGraphSettings2();
    }
}
