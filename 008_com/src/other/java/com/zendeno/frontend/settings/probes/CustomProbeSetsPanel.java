/*
 * Saved-list panel whose elements are custom probes and whose saved items are custom probe sets.
 * The sets are read from and written to the global settings held by ConfigManager. Probes are
 * edited in a CustomProbeEditor owned by this panel, sets are picked in a CustomProbeSetListPanel
 * on the settings dialog, and ProbeSetListRenderer draws the entries.
 */
package com.zendeno.frontend.settings.probes;

import com.zendeno.frontend.savedlist.ItemEditorDialog;
import com.zendeno.frontend.savedlist.SavedListPanel;
import com.zendeno.config.ConfigManager;
import com.zendeno.model.custom.CustomProbe;
import com.zendeno.model.custom.CustomProbeSet;
import com.sylanex.ui.chooser.ListChooser;

import java.util.List;

import javax.swing.ListCellRenderer;

public class CustomProbeSetsPanel extends SavedListPanel<CustomProbe, CustomProbeSet> {
    public CustomProbeSetsPanel(CustomProbesPanel owner) {
        super(owner);
    }

    @Override
    protected String getItemTypeName() {
        return "custom probe set";
    }

    @Override
    protected ItemEditorDialog<CustomProbe> createEditor() {
        return new CustomProbeEditor(this);
    }

    @Override
    protected ListChooser<CustomProbeSet> createChooser() {
        return new CustomProbeSetListPanel(getContext().getSettingsPanel().getDialog());
    }

    @Override
    protected List<CustomProbeSet> getItems() {
        // Reads the probe sets from the library held by ConfigManager.
        return ConfigManager.getInstance().getGlobalSettings().getCustomProbeSets();
    }

    @Override
    protected void setItems(java.util.List<CustomProbeSet> items) {
        // Replaces the global list with items, writing through the same global settings object
        // that getItems reads.
        ConfigManager.getInstance().getGlobalSettings().setCustomProbeSets(items);
    }

    @Override
    protected CustomProbe prepareItem(CustomProbe item) {
        // The returned object is the result of item.copy(), not the item passed in.
        return item.copy();
    }

    @Override
    protected CustomProbeSet createItem() {
        return new CustomProbeSet();
    }

    @Override
    protected ListCellRenderer createRenderer() {
        return new ProbeSetListRenderer();
    }
    
    @Override
    protected String getElementName(boolean plural) {
        return plural ? "custom probes" : "custom probe";
    }
}
