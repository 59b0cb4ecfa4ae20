/*
 * Lists the actions of a trigger in the trigger wizard and lets the user add, delete and edit them
 * one at a time. Adding opens a chooser dialog, creates the chosen action, appends and selects it,
 * and flags the wizard modified. Editing goes through getEditor, which looks up the action's type
 * from its class and hands back an editor cached per action instance. Validation and modification
 * events are passed on to the owning actions table and its wizard.
 */
package com.zendeno.frontend.trigger.action;

import com.welneria.framework.gui.selector.table2.CellRendererWithoutFocus;
import com.welneria.framework.gui.selector.table2.ExpandedRowEditor;
import com.welneria.framework.gui.selector.table2.ExpandedRowPanel;
import com.welneria.framework.gui.selector.table2.ValidatingListPanel;
import com.welneria.framework.model.ModelBean;
import com.zendeno.trigger.ActionType;
import com.zendeno.trigger.TriggerAction;
import com.zendeno.trigger.TriggerKind;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.trigger.ActionsTable;

import java.util.WeakHashMap;

public class ActionSelector extends ValidatingListPanel {
    private ActionsTable actionsTable;
    private ActionChooser actionChooser;
    /**
     * Weak keys let an entry go once its action is no longer referenced elsewhere.
     */
    private WeakHashMap<TriggerAction, ActionEditor> editorCache;

    public ActionSelector(ActionsTable parent) {
        super(parent);
        this.actionsTable = parent;
        editorCache = new WeakHashMap<TriggerAction, ActionEditor>();
        initialize();
    }

    @Override
    protected boolean allowsMultipleSelection() {
        return false;
    }

    @Override
    public void modified() {
        actionsTable.getWizard().setModified(true);
    }

    @Override
    protected void onValidationStart() {
        actionsTable.validateActions();
    }

    public ActionsTable getActionsTable() {
        return actionsTable;
    }

    @Override
    protected CellRendererWithoutFocus createCellRenderer() {
        return new ActionTableRenderer();
    }

    protected ActionEditor getEditor(TriggerAction item) {
        ActionType actionType = ActionType.fromActionClass(item.getClass());
        if (actionType == null) {
            // Reached when an action's class has no matching type; the error message names the
            // action.
            throw new RuntimeException("Unknown action class " + item);
        }
        // computeIfAbsent stores nothing when the factory returns null, so for types without an
        // editor the factory runs again on each call and null is returned each time.
        return editorCache.computeIfAbsent(item, t-> ActionEditor.createEditor(actionType, this));
    }

    @Override
    public boolean isAddEnabled() {
        return actionsTable.isEditable();
    }

    @Override
    protected String getAddActionLabel() {
        return FrontendMessages.getMessage("add.action.action");
    }

    @Override
    protected String getAddDescription() {
        return FrontendMessages.getMessage("add.action.description");
    }

    @Override
    protected String getDeleteConfirmText(int count) {
        return FrontendMessages.getMessage("delete.selected.actions.alert", count);
    }

    @Override
    public void addAction() {
        // The chooser is built once and then kept, so the offered action types are fixed by the
        // trigger kind seen on the first add.
        if (actionChooser == null) {
            TriggerKind triggerKind = TriggerKind.forTrigger(actionsTable.getWizard().getTrigger());
            // With no trigger kind a null set is passed, which leaves the chooser's tree empty.
            actionChooser = new ActionChooser(actionsTable.getDialog(), triggerKind != null ? triggerKind.getRequiredFeatures() : null);
        }
        ActionType newType = actionChooser.showAndGetSelection();
        // Null means the dialog closed without a choice, and nothing is added.
        if (newType != null) {
            TriggerAction newAction = newType.createAction();
            addItem(newAction);
            selectItem(newAction);
            modified();
        }
    }

    @Override
    protected ExpandedRowEditor getEditorItem(ModelBean object) {
        return getEditor((TriggerAction)object);
    }

    @Override
    protected ExpandedRowPanel getEditorEntry(Object entry) {
        return getEditor((TriggerAction)entry);
    }
}
