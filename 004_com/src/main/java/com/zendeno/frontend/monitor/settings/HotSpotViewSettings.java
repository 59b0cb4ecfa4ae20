/*
 * Supplies the concrete hot-spot view settings dialog by giving HotSpotSettings the session's
 * HotSpotModel. It then sets the dialog's title after the parent has built its panel.
 */
package com.zendeno.frontend.monitor.settings;

import com.zendeno.backend.viewsettings.HotSpotModel;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.MainWindow;

public class HotSpotViewSettings extends HotSpotSettings {
    public HotSpotViewSettings(MainWindow frame) {
        super(frame);
    }

    @Override
    protected HotSpotModel getModel() {
        return getSession().getHotSpotModel();
    }

    @Override
    protected void buildPanel() {
        super.buildPanel();

        // Set after super.buildPanel, so this title replaces any title set there.
        setTitle(FrontendMessages.getMessage("hot.spot.view.settings.title"));
    }
}
