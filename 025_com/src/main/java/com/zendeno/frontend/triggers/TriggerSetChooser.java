package com.zendeno.frontend.triggers;

import com.welneria.framework.gui.Messages;
import com.welneria.framework.gui.SetRepository;
import com.welneria.framework.sets.SetAction;
import com.welneria.framework.sets.SetManager;
import com.zendeno.config.trigger.TriggerSet;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.tags.TagIcons;

import javax.swing.Icon;

/**
 * Set manager with trigger-specific wording; the open action is shown with the label for adding.
 */
public class TriggerSetChooser extends SetManager<TriggerSet> {

    public TriggerSetChooser(SetRepository repository) {
        super(repository);
    }

    @Override
    protected String getItemName(boolean plural) {
        // These words are fixed in the code and not looked up in the message bundle.
        return plural ? "trigger sets" : "trigger set";
    }

    @Override
    protected String getDeleteSetsMessage(int count) {
        return FrontendMessages.getMessage("delete.trigger.sets.alert", count);
    }

    @Override
    protected Icon getIcon() {
        return TagIcons.TRIGGER_SET;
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
    protected String getAddTitle() {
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
    public String getChooserDescription() {
        return FrontendMessages.getMessage("add.trigger.set.chooser.description");
    }

    @Override
    public String getRenameDescription() {
        return FrontendMessages.getMessage("rename.trigger.set.description");
    }

    @Override
    public String getHeaderLabel() {
        return FrontendMessages.getMessage("trigger.set.input.header.label");
    }

    @Override
    public String getInputTitle() {
        return FrontendMessages.getMessage("trigger.set.input.title");
    }

    @Override
    protected String getActionLabel(SetAction action) {
        return action == SetAction.OPEN ? Messages.getString("add.action") :
                super.getActionLabel(action);
    }
}
