/*
 * List panel for profiling settings templates, supplying the item names (singular and plural) and
 * the custom icon used for every entry.
 */
package com.zendeno.frontend.profilingsettings;

import com.welneria.framework.gui.StackedDialog;
import com.welneria.framework.list.ItemListPanel;
import com.zendeno.settings.SessionDescription;

import javax.swing.Icon;

public class ProfilingSettingsTemplateList extends ItemListPanel<SessionDescription> {

    public ProfilingSettingsTemplateList(StackedDialog stackedDialog) {
        super(stackedDialog);
    }

    @Override
    protected String getItemName(boolean plural) {
        return plural ? "profiling setting templates" : "profiling setting template";
    }

    @Override
    protected Icon getItemIcon() {
        return ProfilingSettingsIcons.CUSTOM_ICON;
    }

}
