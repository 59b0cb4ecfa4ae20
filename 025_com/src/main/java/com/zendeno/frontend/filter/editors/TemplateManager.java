/*
 * Supplies the filter-template version of a generic named-item manager. The base class runs the
 * open, save and show dialogs over a list of named filter lists, and each override here returns
 * one label, title, message or icon that those dialogs display. Every text except the item type
 * name is looked up by key in the frontend message bundle.
 */
package com.zendeno.frontend.filter.editors;

import com.welneria.framework.gui.WindowContext;
import com.welneria.framework.items.NamedItemManager;
import com.zendeno.filter.NamedFilterList;
import com.zendeno.frontend.tags.Icons;
import com.zendeno.frontend.FrontendMessages;

import javax.swing.Icon;

public class TemplateManager extends NamedItemManager<NamedFilterList> {
    public TemplateManager(WindowContext settings) {
        super(settings);
    }

    /**
     * The type name is a literal English string, not a bundle lookup. The flag selects the plural
     * form.
     */
    @Override protected String getItemTypeName(boolean plural) {
        return plural ? "filter templates" : "filter template";
    }

    /**
     * The count of selected templates is passed as the message argument, so the alert can state
     * how many will be deleted.
     */
    @Override protected String getDeleteConfirmation(int count) {
        return FrontendMessages.getMessage("delete.filter.templates.alert", count);
    }

    @Override protected Icon getItemIcon() {
        return Icons.TEMPLATES_ICON;
    }

    @Override protected String getNameExistsMessage() {
        return FrontendMessages.getMessage("filter.template.name.exists.alert");
    }

    @Override protected String getShowTitle() {
        return FrontendMessages.getMessage("show.filter.templates.title");
    }

    @Override protected String getOpenTitle() {
        return FrontendMessages.getMessage("open.filter.template.title");
    }

    @Override protected String getSaveTitle() {
        return FrontendMessages.getMessage("save.filter.template.title");
    }

    @Override public String getAddActionName() {
        return FrontendMessages.getMessage("add.filter.template.action");
    }

    @Override public String getAddDescription() {
        return FrontendMessages.getMessage("add.filter.template.description");
    }

    @Override public String getRenameDescription() {
        return FrontendMessages.getMessage("rename.filter.template.description");
    }

    @Override public String getInputHeaderLabel() {
        return FrontendMessages.getMessage("filter.template.input.header.label");
    }

    @Override public String getInputTitle() {
        return FrontendMessages.getMessage("filter.template.input.title");
    }
}
