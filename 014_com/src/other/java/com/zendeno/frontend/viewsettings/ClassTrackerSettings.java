/*
 * Chart settings dialog for the class tracker; createTimeAxisPanel and getSessionSettings both
 * return the session's class tracker settings object. The dialog is initialized only after
 * super(f) returns.
 */
package com.zendeno.frontend.viewsettings;

import com.zendeno.view.ChartSettings;
import com.zendeno.view.TimeBasedViewSettings;
import com.zendeno.frontend.SessionFrame;

public class ClassTrackerSettings extends AbstractChartSettings<SessionFrame> {
    public ClassTrackerSettings(SessionFrame f) {
        super(f);
        initDialog();
    }

    @Override
    protected ChartSettings createTimeAxisPanel() {
        return getSessionFrame().getSessionConf().getClassTrackerSettings();
    }

    @Override
    protected String getTitleName() {
        return "Class tracker";
    }

    @Override
    protected TimeBasedViewSettings getSessionSettings() {
        return createTimeAxisPanel();
    }
}
