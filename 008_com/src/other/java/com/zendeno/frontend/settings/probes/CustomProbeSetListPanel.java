/*
 * Chooser list for saved custom probe sets. It configures ListChooser with singular and plural
 * labels, the small probes icon, the custom probes help id and the label "Add" for the OPEN
 * action.
 */
package com.zendeno.frontend.settings.probes;

import com.zendeno.frontend.settings.SessionSettingsDialog;
import com.zendeno.model.custom.CustomProbeSet;
import com.sylanex.ui.chooser.ChooserAction;
import com.sylanex.ui.chooser.ListChooser;
import com.welneria.framework.gui.BaseDialog;

import javax.swing.Icon;

public class CustomProbeSetListPanel extends ListChooser<CustomProbeSet> {
    public CustomProbeSetListPanel(BaseDialog context) {
        super(context);
    }

    @Override
    protected String getItemLabel(boolean plural) {
        return plural ? "custom probe sets" : "custom probe set";
    }

    @Override
    protected Icon getTitleIcon() {
        return SessionSettingsDialog.PROBES_ICON_SMALL;
    }
    
    @Override
    protected String getHelpId() {
        return CustomProbesPanel.CUSTOM_KEY;
    }

    @Override
    protected String getActionLabel(ChooserAction action) {
        // Only OPEN is relabelled; every other action keeps the label from ListChooser.
        if (action == ChooserAction.OPEN) {
            return "Add";
        }
        return super.getActionLabel(action);
    }
}
