/*
 * Saved-items list of the session's triggers, built on SavedItemsPage. It adds two actions that
 * set the selected triggers' enabled flag, on a dropdown toolbar button, in the menu and as key
 * bindings. It creates TriggerEditor for editing, and stores named trigger sets as TriggerGroup
 * lists in the global settings store. Imports stop a single-use trigger type from being added
 * twice.
 */
package com.zendeno.frontend.trigger;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.welneria.framework.gui.toolbar.ToolBarBuilder;
import com.welneria.framework.selection.SelectionDialog;
import com.welneria.framework.gui.ActionBinder;
import com.welneria.framework.gui.DropdownButton;
import com.welneria.framework.gui.ToolbarUtils;
import com.welneria.framework.gui.quicksearch.QuickSearchListRenderer;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.configwizard.ConfigDialog;
import com.zendeno.frontend.configwizard.SavedItemsPage;
import com.zendeno.frontend.b.j.action.DisableSelectedAction;
import com.zendeno.frontend.b.j.action.EnableSelectedAction;
import com.zendeno.settings.ProfilerConfig;
import com.zendeno.trigger.Trigger;
import com.zendeno.trigger.TriggerGroup;
import com.zendeno.trigger.TriggerType;

import java.util.List;

import javax.swing.Icon;
import javax.swing.JPopupMenu;

public class TriggerListPanel extends SavedItemsPage<Trigger, TriggerGroup>
{
    /**
     * Icon of the dropdown button that holds the two flag actions.
     */
    private static final Icon checkIcon = IconLoader.getIcon("checkbox_16.png");

    private DropdownButton menuButton;
    private EnableSelectedAction addAction;
    private DisableSelectedAction removeAction;

    public TriggerListPanel(TriggersPage parent) {
        super(parent);
    }

    /**
     * The boolean from getTriggerClass splits the selection into flagged and unflagged triggers.
     * For example, selecting one of each enables both actions; selecting only flagged triggers
     * enables only removeAction. Both stay disabled in read-only mode, and the dropdown is
     * disabled when nothing is selected.
     */
    protected void updateActionStates() {
        super.updateActionStates();
        List<Trigger> triggers = getListItems();
        int[] selectedIndices = getSelectedIndices();
        menuButton.setEnabled(selectedIndices.length > 0);
        boolean hasEnabled = false, hasDisabled = false;
        for (int i : selectedIndices) {
            hasEnabled |= triggers.get(i).getTriggerClass();
            hasDisabled |= !triggers.get(i).getTriggerClass();
        }
        boolean readOnly = isReadOnly();
        addAction.setEnabled(hasDisabled && !readOnly);
        removeAction.setEnabled(hasEnabled && !readOnly);
    }

    protected void createActions() {
        super.createActions();
        addAction = new EnableSelectedAction(this);
        removeAction = new DisableSelectedAction(this);
    }

    protected void createComponents() {
        super.createComponents();
        JPopupMenu popupMenu = new JPopupMenu();
        popupMenu.add(addAction);
        popupMenu.add(removeAction);
        // The popup needs the actions from createActions, so this relies on the base class calling
        // createActions before createComponents.
        menuButton = new DropdownButton(null, checkIcon, popupMenu);
        ToolbarUtils.configureButton(menuButton);
    }

    protected void registerKeyBindings() {
        super.registerKeyBindings();
        ActionBinder.register(1, this, addAction);
        ActionBinder.register(1, this, removeAction);
    }

    @Override
    protected QuickSearchListRenderer createCellRenderer() {
        return new TriggerRowRenderer();
    }

    @Override
    public String getItemName(boolean plural) {
        return plural ? "triggers" : "trigger";
    }

    protected void addMenuItems(MenuBuilder mb) {
        super.addMenuItems(mb);
        mb.add(addAction, MenuBuilder.GROUP_EDIT);
        mb.add(removeAction, MenuBuilder.GROUP_EDIT);
        mb.addSeparator(MenuBuilder.GROUP_EDIT);
    }

    protected void addButtons(ToolBarBuilder bl) {
        super.addButtons(bl);
        bl.add(menuButton, ToolBarBuilder.PRIORITY_HIGH);
        bl.add(getAddButton(), ToolBarBuilder.PRIORITY_LOW);
        bl.add(getSaveButton(), ToolBarBuilder.PRIORITY_LOW);
        bl.addSeparator(ToolBarBuilder.PRIORITY_LOW);
    }

    public void ensureEditor() {
        setSelectedEnabled(true);
    }

    public void onAddClicked() {
        setSelectedEnabled(false);
    }

    /**
     * Sets the flag on each selected trigger and reports each one to the model, then marks the
     * list modified once and refreshes the action states.
     */
    private void setSelectedEnabled(boolean b) {
        List<Trigger> triggers = getListItems();
        int[] selectedIndices = getSelectedIndices();
        for (int i : selectedIndices) {
            Trigger trigger = triggers.get(i);
            trigger.setEnabled(b);
            modelChanged(trigger);
        }
        modified();
        updateActionStates();
    }

    protected void onItemSelected(Trigger item) {
        super.onItemSelected(item);
        // Runs after the base selection handling, on the selected trigger.
        item.prepare();
    }

    @Override
    protected String getItemType() {
        return "trigger set";
    }

    @Override
    protected ConfigDialog<Trigger> createEditor() {
        return new TriggerEditor(this);
    }

    @Override
    protected SelectionDialog<TriggerGroup> createChooser() {
        return new TriggerSetListModel(getConfig().getPage().getStackedDialog());
    }

    @Override
    protected List<TriggerGroup> getItems() {
        // Trigger sets are global, read from and written to the shared settings store rather than
        // the session.
        return ProfilerConfig.getInstance().getSettingsStore().getTriggerGroups();
    }

    @Override
    protected void setItems(List<TriggerGroup> items) {
        ProfilerConfig.getInstance().getSettingsStore().setTriggerGroups(items);
    }

    @Override
    protected Trigger importItem(Trigger item, boolean overwrite) {
        // A single-use type that is already in the list returns null when overwrite is set, and
        // the incoming item itself, not a copy, otherwise. Every other trigger, including one of
        // unknown type, is imported as a copy.
        TriggerType triggerType = TriggerType.findByTrigger(item);
        if (triggerType != null && triggerType.isSingleUse() && containsKind(triggerType)) {
            return overwrite ? null : item;
        }
        else {
            return item.copyTrigger();
        }
    }

    /**
     * Linear scan comparing each listed trigger's type by identity.
     */
    private boolean containsKind(TriggerType triggerType) {
        for (Trigger t : getListItems()) {
            if (TriggerType.findByTrigger(t) == triggerType) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected TriggerGroup onSaveClicked() {
        // Starts a new, empty trigger set for the save action.
        return new TriggerGroup();
    }
}
