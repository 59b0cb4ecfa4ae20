/*
 * Specializes the shared probe list editor for triggers. It adds enable and disable actions for
 * the selected triggers, reachable from a drop-down toolbar button, key bindings and the menu, and
 * keeps each action enabled only when it would change something. Editing uses the trigger wizard,
 * rows use the two-line trigger renderer, and trigger sets are loaded and saved through the global
 * config store. Adding a trigger of a singleton kind that is already in the list is refused.
 */
package com.zendeno.frontend.triggers;

import com.welneria.framework.gui.ActionBinder;
import com.welneria.framework.gui.ActionGroup;
import com.welneria.framework.gui.DropDownButton;
import com.welneria.framework.gui.list.ListItemRenderer;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.welneria.framework.gui.toolbar.ToolBarBuilder;
import com.welneria.framework.sets.SetManager;
import com.zendeno.config.ConfigManager;
import com.zendeno.config.ProbeItem;
import com.zendeno.config.trigger.Trigger;
import com.zendeno.config.trigger.TriggerKind;
import com.zendeno.config.trigger.TriggerSet;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.tags.probe.editor.ProbeEditorBase;
import com.zendeno.frontend.tags.probe.editor.ProbeListBase;
import com.zendeno.frontend.tags.triggers.actions.DisableAction;
import com.zendeno.frontend.tags.triggers.actions.EnableAction;

import java.util.List;

import javax.swing.Icon;

public class TriggerListEditor extends ProbeListBase {
    private static final Icon CHECKBOX_ICON = DialogUtil.loadIcon("checkbox_16.png");
    private DropDownButton actionToolBar;
    private EnableAction enableAction;
    private DisableAction disableAction;

    public TriggerListEditor(TriggersView view) {
        super(view);
    }

    @Override
    protected void updateButtons() {
        super.updateButtons();

        List items = getItems();
        int[] indices = getSelectedIndices();

        actionToolBar.setEnabled(indices.length > 0);

        boolean anyEnabled = false, anyDisabled = 0 > 1;
        for (int i : indices) {
            anyEnabled |= ((Trigger) items.get(i)).isEnabled();
            anyDisabled |= !((Trigger) items.get(i)).isEnabled();
        }

        boolean addAllowed = isAddAllowed();
        enableAction.setEnabled(anyDisabled && addAllowed);
        disableAction.setEnabled(anyEnabled && addAllowed);
    }

    @Override
    protected void createActions() {
        super.createActions();

        enableAction = new EnableAction(this);
        disableAction = new DisableAction(this);
    }

    @Override
    protected void createToolBar() {
        super.createToolBar();

        ActionGroup actions = new ActionGroup();
        actions.add(enableAction);
        actions.add(disableAction);
        // Needs createActions to have run first, since the group holds both actions; the button
        // shows only the checkbox icon and no text.
        actionToolBar = new DropDownButton(null, CHECKBOX_ICON, actions);
    }

    @Override
    protected void installActions() {
        super.installActions();

        // Both actions are bound at the same priority.
        int priority = 1;
        ActionBinder.bind(priority, this, enableAction);
        ActionBinder.bind(priority, this, disableAction);
    }

    @Override
    protected ListItemRenderer createItemEditor() {
        return new TriggerCellRenderer();
    }

    @Override
    protected String getEditDescription() {
        return FrontendMessages.getMessage("edit.trigger.description");
    }

    @Override
    protected String getAddActionName() {
        return FrontendMessages.getMessage("add.trigger.action");
    }

    @Override
    protected String getAddDescription() {
        return FrontendMessages.getMessage("add.trigger.description");
    }

    @Override
    protected String getDeleteMessage(int count) {
        return FrontendMessages.getMessage("delete.triggers.message", count);
    }

    @Override
    protected void addColumns(MenuBuilder al) {
        super.addColumns(al);

        // Both actions and a separator share one priority, 50 above the high level, so that they
        // sit together in the menu.
        al.add(enableAction, MenuBuilder.PRIORITY_HIGH + 50);
        al.add(disableAction, MenuBuilder.PRIORITY_HIGH + 50);
        al.addSeparator(MenuBuilder.PRIORITY_HIGH + 50);
    }

    @Override
    protected void addLayoutColumns(ToolBarBuilder ll) {
        super.addLayoutColumns(ll);

        ll.add(actionToolBar, ToolBarBuilder.PRIORITY_HIGH);
        ll.add(getListPane(), ToolBarBuilder.PRIORITY_NORMAL + 90);
        ll.add(getEditorPane(), ToolBarBuilder.PRIORITY_NORMAL + 90);
        ll.addSeparator(ToolBarBuilder.PRIORITY_NORMAL + 90);
    }

    public void enableSelected() {
        setSelectedEnabled(true);
    }

    public void disableSelected() {
        setSelectedEnabled(false);
    }

    /**
     * Gives every selected trigger the same state and repaints each row, then marks the list
     * modified and recomputes the action states. For example, after enabling the whole selection,
     * the enable action turns itself off.
     */
    private void setSelectedEnabled(boolean enable) {
        List items = getItems();
        int[] indices = getSelectedIndices();

        for (int i : indices) {
            Trigger trigger = (Trigger) items.get(i);
            trigger.setEnabled(enable);
            refreshItem(trigger);
        }

        modified();
        updateButtons();
    }

    /**
     * The base reset runs before the trigger's own reset.
     */
    protected void resetItem(Trigger pe) {
        super.resetItem(pe);
        pe.reset();
    }

    @Override
    protected String getAddSetDescription() {
        return FrontendMessages.getMessage("add.trigger.set.description");
    }

    @Override
    protected String getSaveSetDescription() {
        return FrontendMessages.getMessage("save.trigger.set.description");
    }

    @Override
    protected ProbeEditorBase<Trigger> createSetEditorModel() {
        return new TriggerWizard(this);
    }

    @Override
    protected SetManager<TriggerSet> createSetChooser() {
        return new TriggerSetChooser(getContext().getFrontend().getSetRepository());
    }

    @Override
    protected List<TriggerSet> getAllSets() {
        return ConfigManager.getInstance().getTriggerSetStore().getAllSets();
    }

    @Override
    protected void saveSets(List sets) {
        ConfigManager.getInstance().getTriggerSetStore().saveSets(sets);
    }

    /**
     * For a singleton kind already present in the list, an add returns null so that no second
     * trigger is inserted, while other callers get the same item back uncopied. Every other item,
     * including one whose kind is unknown, is returned as a copy.
     */
    protected Trigger getItemOrNull(Trigger item, boolean addOnly) {
        TriggerKind k = TriggerKind.of(item);
        if (k != null && k.isSingleton() && hasTriggerOfType(k)) {
            return addOnly ? null : item;
        }

        return item.copy();
    }

    /**
     * Linear scan by kind that stops at the first match.
     */
    private boolean hasTriggerOfType(TriggerKind k) {
        for (Trigger t : getItems()) {
            if (TriggerKind.of(t) == k) return true;
        }

        return false;
    }

    protected TriggerSet createTriggerSet() {
        return new TriggerSet();
    }

    /**
     * Bridges the base class's generic item type to the trigger overload; a non-trigger item fails
     * the cast.
     */
    @Override
    protected void resetItem(ProbeItem item) {
        resetItem((Trigger) item);
    }

    @Override
    protected ProbeItem createNewItem() {
        return createTriggerSet();
    }

    @Override
    protected ProbeItem getItemOrNull(ProbeItem item, boolean addOnly) {
        return getItemOrNull((Trigger) item, addOnly);
    }
}
