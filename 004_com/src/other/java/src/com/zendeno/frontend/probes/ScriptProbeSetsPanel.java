/*
 * Adapts the generic ListEditPanel to script probe sets. Items are read from and written to the
 * probe store of the ConfigManager singleton. New items come from createItem and copies from
 * copyItem, while editing opens a ScriptProbeEditor. Picking saved sets uses a
 * ScriptProbeSetListPanel chooser whose parent is the project host's dialog, and rows are drawn by
 * ScriptProbeListCellRenderer.
 */
package com.zendeno.frontend.probes;

import com.welneria.framework.gui.renderer.ListItemRenderer;
import com.welneria.framework.list.ItemListPanel;
import com.zendeno.config.ConfigManager;
import com.zendeno.backend.ConfigItem;
import com.zendeno.backend.script.ScriptProbeSet;
import com.zendeno.backend.script.ScriptProbeSetItem;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.wizard.pages.ConfigWizard;
import com.zendeno.frontend.wizard.pages.ListEditPanel;

import java.util.List;

public class ScriptProbeSetsPanel extends ListEditPanel {

    public ScriptProbeSetsPanel(ScriptProbesView owner) {
        super(owner);
    }


    @Override
    protected String getAddTooltip() {
        return FrontendMessages.getMessage("add.script.probe.set.description");
    }


    @Override
    protected String getSaveTooltip() {
        return FrontendMessages.getMessage("save.script.probe.set.description");
    }


    @Override
    protected ConfigWizard<ScriptProbeSet> createDialog() {
        // Each call creates a new editor bound to this panel's project.
        return new ScriptProbeEditor(this);
    }


    @Override
    protected ItemListPanel<ScriptProbeSetItem> createChooser() {
        return new ScriptProbeSetListPanel(getProject().getHost().getDialog());
    }


    @Override
    protected List<ScriptProbeSetItem> getItems() {
        // The list lives in the shared probe store rather than in this panel, and setItems writes
        // back to that same store.
        return ConfigManager.getInstance().getProbeStore().getScriptProbeSets();
    }


    @Override
    protected void setItems(List list) {
        ConfigManager.getInstance().getProbeStore().setScriptProbeSets(list);
    }


    /**
     * The copy is made through ScriptProbeSet.copy(), and copyItem routes both copying and
     * renaming here after a cast.
     */
    protected ScriptProbeSet copyProbe(ScriptProbeSet config, boolean isCopy) {
        return config.copy();
    }


    /**
     * Returns a new ScriptProbeSetItem, which createItem uses for each added entry.
     */
    protected ScriptProbeSetItem ensureDialog() {
        return new ScriptProbeSetItem();
    }


    @Override
    protected ListItemRenderer createItemRenderer() {
        return new ScriptProbeListCellRenderer();
    }


    @Override
    protected String getEditDescription() {
        return FrontendMessages.getMessage("edit.script.probe.description");
    }


    @Override
    protected String getAddActionLabel() {
        return FrontendMessages.getMessage("add.script.probe.action");
    }


    @Override
    protected String getAddDescription() {
        return FrontendMessages.getMessage("add.script.probe.description");
    }


    @Override
    protected String getDeleteAlert(int itemCount) {
        // The count is a message argument so the alert can state how many probes will be removed.
        return FrontendMessages.getMessage("delete.selected.script.probes.alert", itemCount);
    }


    @Override
    protected ConfigItem createItem() {
        return ensureDialog();
    }


    @Override
    protected ConfigItem copyItem(ConfigItem item, boolean isRenaming) {
        // The cast requires every item in this list to be a ScriptProbeSet.
        return copyProbe((ScriptProbeSet) item, isRenaming);
    }

}
