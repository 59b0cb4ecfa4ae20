/*
 * Time-based settings dialog for the generic view; getConf and getSettings both return the
 * session's GenericViewSettings, so both reach one instance.
 */
package com.zendeno.frontend.viewsettings;

import com.zendeno.config.views.GenericViewSettings;
import com.zendeno.config.views.ViewSettings;
import com.zendeno.frontend.SessionFrame;

public class GenericSettings extends AbstractTimeSettings {
    public GenericSettings(SessionFrame f) {
        super(f);
    }

    @Override
    public GenericViewSettings getConf() {
        return getSessionFrame().getSessionConf().getGenericViewSettings();
    }

    @Override
    public ViewSettings getSettings() {
        return getConf();
    }
}
