/*
 * Names the all-objects view settings page, while all controls and storage come from
 * AbstractObjectsSettings.
 */
package com.zendeno.frontend.viewsettings;

import com.zendeno.frontend.SessionFrame;

public class AllObjectsSettings extends AbstractObjectsSettings {

    public AllObjectsSettings(SessionFrame parent) {
        super(parent);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getTitleText() {
        return "All Objects View Settings";
    }
}
