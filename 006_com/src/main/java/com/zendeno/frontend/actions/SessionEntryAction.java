/*
 * Action for one feature set entry. Its icon is a UsageBarIcon that draws the feature's estimated
 * overhead, and a click shows that feature in the frame's info panel.
 */
package com.zendeno.frontend.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.settings.FeatureSet;

import java.awt.event.ActionEvent;

public class SessionEntryAction extends ToolbarAction {
    /**
     * Package-private so UsageBarIcon can read the feature while painting.
     */
    FeatureSet feature;
    private FrontendFrame frontend;

    public SessionEntryAction(FeatureSet feature, FrontendFrame frontend) {
        this.feature = feature;
        putValue("Name", feature.getLabel());
        putValue("SmallIcon", new UsageBarIcon(this));
        this.frontend = frontend;
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        this.frontend.getInfoPanel().showFeature(this.feature);
    }

    @Override
    public String toString() {
        // Returns the label, so components that render entries through toString show the feature
        // name.
        return (String) getValue("Name");
    }
}
