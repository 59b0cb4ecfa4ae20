/*
 * Adapts the generic named-item manager to trigger sets by supplying its wording, icon and dialog
 * titles. The base class drives the dialogs and calls these hooks when it needs text. The item
 * type names are fixed English strings, while every other text comes from the frontend message
 * bundle. Only the open mode gets its own action label.
 */
package com.zendeno.frontend.triggers;

import com.welneria.framework.gui.Messages;
import com.welneria.framework.gui.WindowContext;
import com.welneria.framework.items.ItemDialogMode;
import com.welneria.framework.items.NamedItemManager;
import com.zendeno.trigger.TriggerGroup;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.tags.Icons;

import javax.swing.Icon;

public class TriggerSetChooser extends NamedItemManager<TriggerGroup> {

    public TriggerSetChooser(WindowContext context) {
        super(context);
    }

    @Override
    protected String getItemTypeName(boolean plural) {
        // The plural form is used where several sets are named together.
        return plural ? "trigger sets" : "trigger set";
    }

    @Override
    protected String getDeleteConfirmation(int count) {
        // count is passed into the message so that the confirmation can state how many sets will
        // be deleted.
        return FrontendMessages.getMessage("delete.trigger.sets.alert", count);
    }

    @Override
    protected Icon getItemIcon() {
        return Icons.TRIGGER_SET;
    }

    @Override
    protected String getNameExistsMessage() {
        return FrontendMessages.getMessage("trigger.name.exists.alert");
    }

    @Override
    protected String getShowTitle() {
        return FrontendMessages.getMessage("show.trigger.sets.title");
    }

    @Override
    protected String getOpenTitle() {
        // The open dialog is titled as adding a set, which matches the add label that
        // getActionLabel gives the open mode.
        return FrontendMessages.getMessage("add.trigger.set.title");
    }

    @Override
    protected String getSaveTitle() {
        return FrontendMessages.getMessage("save.trigger.set.title");
    }

    @Override
    public String getAddActionName() {
        return FrontendMessages.getMessage("add.trigger.set.action");
    }

    @Override
    public String getAddDescription() {
        return FrontendMessages.getMessage("add.trigger.set.chooser.description");
    }

    @Override
    public String getRenameDescription() {
        return FrontendMessages.getMessage("rename.trigger.set.description");
    }

    @Override
    public String getInputHeaderLabel() {
        return FrontendMessages.getMessage("trigger.set.input.header.label");
    }

    @Override
    public String getInputTitle() {
        return FrontendMessages.getMessage("trigger.set.input.title");
    }

    @Override
    protected String getActionLabel(ItemDialogMode action) {
        // Open mode is labelled as an add action; every other mode keeps the base class label.
        return action == ItemDialogMode.OPEN ? Messages.getString("add.action") :
                super.getActionLabel(action);
    }
}
