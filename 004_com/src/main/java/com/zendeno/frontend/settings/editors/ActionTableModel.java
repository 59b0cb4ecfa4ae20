/*
 * Table model for the list of actions on a trigger's actions page. Edits mark the page's trigger
 * as modified, and commits go to the page's applyChanges. Each action row gets its editor from
 * ActionEditor.create, cached per action in a weak map. New rows come from an action chooser
 * limited to the actions the trigger type allows; the chosen type creates the action, which is
 * then added and selected.
 */
package com.zendeno.frontend.settings.editors;

import com.welneria.framework.gui.table.editing.EditableTableModel;
import com.zendeno.trigger.ActionType;
import com.zendeno.config.trigger.TriggerAction;
import com.zendeno.trigger.TriggerType;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.settings.trigger.pages.TriggerActionsPage;

import java.util.WeakHashMap;

import javax.swing.table.TableCellRenderer;

public class ActionTableModel extends EditableTableModel<TriggerAction> {
    private TriggerActionsPage owner;
    private ActionChooser chooser;
    /**
     * Weak keys let a cached editor be dropped once its action is no longer referenced elsewhere;
     * lookups use the action's equals and hashCode.
     */
    private WeakHashMap<TriggerAction, ActionEditor> editorCache;

    public ActionTableModel(TriggerActionsPage owner) {
        super(owner);

        this.owner = owner;

        editorCache = new WeakHashMap<>();

        // Called only after owner and editorCache are assigned, since overridden methods such as
        // isAddAllowed, modified and getEditor read them.
        initialize();
    }

    @Override
    protected boolean isSortable() {
        return false;
    }

    @Override
    public void modified() {
        owner.getTrigger().setModified(true);
    }

    @Override
    protected void commitOwner() {
        owner.applyChanges();
    }

    public TriggerActionsPage getOwner() {
        return owner;
    }

    @Override
    protected TableCellRenderer createCellRenderer() {
        return new ActionCellRenderer();
    }

    @Override
    protected ActionEditor getEditor(TriggerAction action) {
        // The type is found from the action's runtime class, so an action class with no matching
        // type throws instead of getting an editor.
        ActionType actionType = ActionType.forActionClass(action.getClass());
        if (actionType == null) {
            throw new RuntimeException("Unknown action class " + action);
        }
        // computeIfAbsent stores nothing when create returns null, so a type without an editor
        // repeats the lookup on each call and keeps returning null.
        return editorCache.computeIfAbsent(action, key -> ActionEditor.create(actionType, this));
    }

    @Override
    public boolean isAddAllowed() {
        return owner.isEditable();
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
    protected String getDeleteConfirmation(int selectionCount) {
        return FrontendMessages.getMessage("delete.selected.actions.alert", selectionCount);
    }

    @Override
    public void addAction() {
        // The chooser is built on the first add and reused after that, so its allowed set is taken
        // from the trigger type at that moment; an unknown trigger type passes null, which leaves
        // the chooser tree empty.
        if (chooser == null) {
            TriggerType triggerType = TriggerType.forTrigger(owner.getTrigger().getEditedTrigger());
            chooser = new ActionChooser(owner.getOwnerDialog(), triggerType != null ? triggerType.getAllowedActions() : null);
        }
        ActionType actionType = chooser.chooseItem();
        if (actionType != null) {
            // The new action is added, selected and only then marked modified; a null choice
            // changes nothing.
            TriggerAction action = actionType.createAction();
            addItem(action);
            selectItem(action);
            modified();
        }
    }
}
