/*
 * Editable, validating list of a trigger's actions, with one ActionPanel per action. New actions
 * come from beforeEdit, which asks an ActionChooser limited to the trigger type's allowed actions,
 * then adds and selects the new action and marks the list modified. Both editor lookups go through
 * getPanelFor, which caches panels in a weak map keyed by action. Modifications and validation
 * starts are passed up through the config page to its editor.
 */
package com.zendeno.frontend.probesettings;

import com.welneria.framework.gui.tables.EditorPanel;
import com.welneria.framework.gui.tables.PropertyEditor;
import com.welneria.framework.gui.tables.ValidatingListPanel;
import com.welneria.framework.listener.XmlSettings;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.trigger.editor.ActionsConfigPage;
import com.zendeno.trigger.Action2;
import com.zendeno.trigger.TriggerAction;
import com.zendeno.trigger.TriggerType;

import java.util.WeakHashMap;

import javax.swing.table.TableCellRenderer;

public class ActionTableModel extends ValidatingListPanel {

    private ActionsConfigPage configPage;
    private ActionChooser actionChooser;
    /**
     * Weak keys let a cached panel be dropped once its action is no longer referenced elsewhere.
     */
    private WeakHashMap<Action2,ActionPanel> actionPanels;

    public ActionTableModel(ActionsConfigPage owner) {
        super(owner);
        configPage = owner;
        actionPanels = new WeakHashMap<>();

        // Automatic initialization is turned off, so initialize runs here, only after configPage
        // and actionPanels are assigned.
        initialize();
    }

    @Override
    protected boolean isAutoInitialize() {
        return false;
    }

    @Override
    public void modified() {
        configPage.getEditor().setModified(true);
    }

    @Override
    protected void onValidationStart() {
        configPage.openPage();
    }

    public ActionsConfigPage getConfigPage() {
        return configPage;
    }

    @Override
    protected TableCellRenderer createCellRenderer() {
        return new ActionCellRenderer();
    }

    protected ActionPanel getPanelFor(Action2 action) {
        TriggerAction type = TriggerAction.findByClass(action.getClass());
        if (type == null) throw new RuntimeException("Unknown action class " + action);
        // For types whose factory returns null, computeIfAbsent stores nothing and returns null.
        // Such actions have no panel, and the factory is asked again on each lookup.
        return actionPanels.computeIfAbsent(action, key->ActionPanel.createFor(type, this));
    }

    @Override
    public boolean isDeleteEnabled() {
        return configPage.isDeleteAllowed();
    }

    @Override
    protected String getAddActionText() {
        return FrontendMessages.getMessage("add.action.action");
    }

    @Override
    protected String getAddActionDescription() {
        return FrontendMessages.getMessage("add.action.description");
    }

    @Override
    protected String getDeleteItemsText(int count) {
        return FrontendMessages.getMessage("delete.selected.actions.alert", count);
    }

    @Override
    public void beforeEdit() {
        // The chooser is built once and reused. A trigger with no TriggerType passes null, which
        // yields an empty choice tree.
        if (actionChooser == null) {
            TriggerType type = TriggerType.forTrigger(configPage.getEditor().getTrigger());
            actionChooser = new ActionChooser(configPage.getDialog(), type != null ? type.getAllowedActions() : null);
        }

        TriggerAction type  = actionChooser.selectOne();
        // Null means nothing was chosen, and the list stays as it was.
        if (type != null) {
            Action2 action = type.createAction();
            addItem(action);
            selectItem(action);
            modified();
        }
    }

    @Override
    protected PropertyEditor getPanelForItem(XmlSettings item) {
        return getPanelFor((Action2) item);
    }

    @Override
    protected EditorPanel getEditorFor(Object value) {
        return getPanelFor((Action2)value);
    }

}
