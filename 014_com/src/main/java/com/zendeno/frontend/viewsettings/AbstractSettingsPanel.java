/*
 * Generic base passing a window of any ProfilerWindow subtype to AbstractChartSettings.
 */
package com.zendeno.frontend.viewsettings;

import com.zendeno.frontend.views.ProfilerWindow;

public abstract class AbstractSettingsPanel <F extends ProfilerWindow> extends AbstractChartSettings<F> {
    protected AbstractSettingsPanel(F f) {
        super(f);
    }
}
