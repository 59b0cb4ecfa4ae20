/*
 * Lists the actions of the trigger edited on an ActionsPage. Rows are drawn by ActionCellRenderer,
 * and each action is edited in an ActionPanel chosen by its ActionType and cached per action. New
 * actions come from an ActionChooser dialog. Every change marks the owner's program as modified,
 * and the list can be edited only while the owner has no session.
 */
package com.zendeno.frontend.actionconfig;

import com.welneria.framework.gui.listedit.ValidatingList;
import com.zendeno.frontend.b.j.config.ActionsPage;
import com.zendeno.trigger.Action2;
import com.zendeno.trigger.ActionType;
import com.zendeno.trigger.TriggerType;

import java.util.WeakHashMap;

import javax.swing.table.TableCellRenderer;

/**
 * List panel for managing a list of actions.
 */
public class ActionListPanel extends ValidatingList<Action2> {
    private ActionsPage owner;
    private ActionChooser actionSelector;
    /**
     * Weak keys let a cached panel be dropped once its action is no longer referenced elsewhere.
     * Lookup uses equals and hashCode, so equal actions share one panel.
     */
    private WeakHashMap<Action2, ActionPanel> panelCache;
    
    public ActionListPanel(ActionsPage owner) {
        super(owner);
        this.owner = owner;
        this.panelCache = new WeakHashMap<>();
        initEditList();
    }
    
    @Override
    protected boolean isSortable() {
        return false;
    }

    @Override
    public void modified() {
        owner.getProgram().setModified(true);
    }
    
    @Override
    protected void onInvalidEntry() {
        owner.getConfigWizard();
    }

    public ActionsPage getOwner() {
        return owner;
    }

    @Override
    protected TableCellRenderer createCellRenderer() {
        return new ActionCellRenderer();
    }
    
    @Override
    protected ActionPanel getPanelFor(Action2 settings) {
        // The type comes from the action's runtime class. An unregistered class fails at once with
        // a RuntimeException.
        ActionType type = ActionType.fromActionClass(settings.getClass());
        if (type == null) {
            throw new RuntimeException("Unknown action class " + settings);
        }
        
        // ActionPanel.create returns null for types with nothing to edit; computeIfAbsent stores
        // no null, so create runs again on each request for those actions.
        return panelCache.computeIfAbsent(settings, s -> ActionPanel.create(type, this));
    }

    @Override
    public boolean isEditable() {
        return !owner.hasSession();
    }

    @Override
    public String getItemLabel(boolean plural) {
        return (plural ? "actions" : "action");
    }

    @Override
    public void reloadSelection() {
        // The chooser is built once and reused. It is offered the events of the current trigger's
        // type, or null when findByTrigger knows no type.
        if (actionSelector == null) {
            TriggerType type = TriggerType.findByTrigger(owner.getProgram().getTrigger());
            actionSelector = new ActionChooser(
                    owner.getOwnerWindow(),
                    (type != null) ? type.getEvents() : null
            );
        }
        
        // A null selection means the dialog was closed without a choice, and the list stays
        // unchanged.
        ActionType actionType = actionSelector.showAndGetSelection();
        if (actionType != null) {
            Action2 settings = actionType.getProbeKey();
            addItem(settings);
            selectItem(settings);
            
            modified();
        }
    }
}
