/*
 * Generic chart settings page backed by the session's ChartSettings. It has no help key and passes
 * an empty title name to AbstractChartSettings for the title.
 */
package com.zendeno.frontend.viewsettings;

import com.zendeno.frontend.SessionFrame;
import com.zendeno.view.ChartSettings;
import com.zendeno.view.TimeBasedViewSettings;

public class DefaultChartSettings extends AbstractChartSettings<SessionFrame> {

    public DefaultChartSettings(SessionFrame parent) {
        super(parent);
        init();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getHelpKey() {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected ChartSettings createTimeAxisPanel() {
        return getFrame().getSessionConf().getChartSettings();
    }

    @Override
    protected String getTitleName() {
        return "";
    }

    @Override
    protected TimeBasedViewSettings getSessionSettings() {
        // Returns the same object as createTimeAxisPanel(), matching AbstractChartSettings.
        return createTimeAxisPanel();
    }
}
