/*
 * Editable list of a trigger's Action2 items that shows a type-specific ActionPanel as the detail
 * for the selected action. Adding goes through refreshSelection: it asks an ActionSelector for a
 * type, creates the action, shows and selects it, and marks the wizard dirty. Detail panels are
 * cached per ActionType, and they reach the wizard through getOwner().
 */
package com.zendeno.frontend.probes.settings;

import com.zendeno.frontend.settings.triggers.wizard.ActionsOwner;
import com.zendeno.trigger.Action2;
import com.zendeno.trigger.ActionType;
import com.zendeno.trigger.TriggerType;
import com.lordelix.view.ValidatingItemList;

import java.util.HashMap;
import java.util.Map;

import javax.swing.table.TableCellRenderer;

public class ActionTablePanel extends ValidatingItemList<Action2> {
    private ActionsOwner owner;
    private ActionSelector selector;
    private Map<ActionType, ActionPanel> panelCache;

    public ActionTablePanel(ActionsOwner owner) {
        super(owner);
        this.owner = owner;
        panelCache = new HashMap<ActionType, ActionPanel>();
    }

    @Override
    public void applyAndRefresh() {
        owner.getWizard().setDirty(true);
    }

    @Override
    protected void prepareValidation() {
        owner.refreshAll();
    }

    public ActionsOwner getOwner() {
        return owner;
    }

    @Override
    protected TableCellRenderer createRenderer() {
        return new TriggerCellRenderer();
    }

    @Override
    protected ActionPanel createDetail(Action2 item) {
        // Maps the action's runtime class to its type; an action class without a type is rejected
        // with a RuntimeException.
        ActionType actionType = ActionType.forActionClass(item.getClass());

        if (actionType == null) {
            throw new RuntimeException("Unknown action class " + item);
        }

        // one detail panel per action type, created on first use
        ActionPanel actionPanel = panelCache.get(actionType);
        if (actionPanel == null) {
            // Every action of the same type reuses this one panel instance.
            actionPanel = ActionPanel.createFor(actionType, this);
            panelCache.put(actionType, actionPanel);
        }

        return actionPanel;
    }

    @Override
    protected String getNoun(boolean plural) {
        return plural ? "actions" : "action";
    }

    @Override
    protected void refreshSelection() {
        // The selector is built once, from the action types required by the trigger that the
        // wizard holds at first use.
        if (selector == null) {
            TriggerType kind = TriggerType.forTrigger(owner.getWizard().getItem());
            selector = new ActionSelector(owner.getSession(), kind.getRequiredTypes());
        }

        ActionType selectedAction = selector.getSelectedActionType();
        // A null type means nothing was chosen, and the list is left unchanged.
        if (selectedAction != null) {
            Action2 newItem = selectedAction.createAction();
            showItem(newItem);
            selectItem(newItem);
            applyAndRefresh();
        }
    }

    @Override
    protected void onRepaint() {
        super.onRepaint();

        if (getItems().size() == 0) {
            repaint();
        }
    }
}
