/*
 * Supplies the text, icon and configuration key that the generic ItemListPanel needs to list
 * script probe set items in a chooser. Every override returns either a constant or a message from
 * FrontendMessages, so the panel keeps no state of its own. ScriptProbeSetsPanel.createChooser
 * builds it with the project host's dialog as parent. It returns ScriptProbesView.CONFIG_KEY,
 * which the editor and the view also use, so all three point at the same settings key.
 */
package com.zendeno.frontend.probes;

import com.welneria.framework.gui.Messages;
import com.welneria.framework.gui.StackedDialog;
import com.welneria.framework.list.ItemListPanel;
import com.welneria.framework.list.ListAction;
import com.zendeno.settings.ConfigCategory;
import com.zendeno.backend.script.ScriptProbeSetItem;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.views.icons.CategoryIcons;

import javax.swing.Icon;

public class ScriptProbeSetListPanel extends ItemListPanel<ScriptProbeSetItem> {

    public ScriptProbeSetListPanel(StackedDialog parent) {
        super(parent);
    }


    @Override
    protected String getItemNameForCount(boolean plural) {
        // The singular and plural forms are hard-coded English rather than message lookups, and
        // the flag alone picks one of them.
        return plural ? "script probe sets" : "script probe set";
    }


    @Override
    protected String getDeleteAlert(int itemCount) {
        // The item count is passed as a message argument so the alert can state how many sets are
        // about to be deleted.
        return FrontendMessages.getMessage("delete.script.probe.sets.alert", itemCount);
    }


    @Override
    protected Icon getIcon() {
        return CategoryIcons.forCategory(ConfigCategory.PROBES);
    }


    @Override
    protected String getNameExistsAlert() {
        return FrontendMessages.getMessage("script.probe.name.exists.alert");
    }


    @Override
    protected String getShowTitle() {
        return FrontendMessages.getMessage("show.script.probes.title");
    }


    @Override
    protected String getAddTitle() {
        return FrontendMessages.getMessage("add.script.probe.set.title");
    }


    @Override
    protected String getSaveTitle() {
        return FrontendMessages.getMessage("save.script.probe.set.title");
    }


    @Override
    public String getAddActionText() {
        return FrontendMessages.getMessage("add.script.probe.set.action");
    }


    @Override
    public String getChooserDescription() {
        return FrontendMessages.getMessage("add.script.probe.set.chooser.description");
    }


    @Override
    public String getRenameDescription() {
        return FrontendMessages.getMessage("rename.script.probe.set.description");
    }


    @Override
    public String getInputHeaderLabel() {
        return FrontendMessages.getMessage("script.probe.set.input.header.label");
    }


    @Override
    public String getInputTitle() {
        return FrontendMessages.getMessage("script.probe.set.input.title");
    }


    @Override
    protected String getConfigKey() {
        // This is the same key that ScriptProbeEditor.getConfigKey returns and that
        // ScriptProbesView registers with the UI settings.
        return ScriptProbesView.CONFIG_KEY;
    }


    @Override
    protected String getActionLabel(ListAction action) {
        // Only the OPEN action is relabelled, and it uses the framework's shared "add.action"
        // text. Every other action keeps the label the base class provides.
        if (action == ListAction.OPEN) {
            return Messages.getString("add.action");
        }

        return super.getActionLabel(action);
    }

}
