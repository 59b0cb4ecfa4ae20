/*
 * List editor for the session's triggers. It adds enable and disable actions for the selection, a
 * two-row cell renderer, a TriggerEditor for adding and editing, and loading and saving of named
 * trigger sets kept in the global settings. Enable and disable are offered through a toolbar
 * dropdown, the popup menu and key bindings, and updateActionStates recomputes their availability
 * from the selection. createActions must run before createListPanel, because the dropdown menu is
 * built from the two actions.
 */
package com.zendeno.frontend.triggers;

import com.welneria.framework.filedialog.AbstractFileDialog;
import com.welneria.framework.gui.DefaultPopupMenu;
import com.welneria.framework.gui.DropdownButton;
import com.welneria.framework.gui.KeyBindings;
import com.welneria.framework.gui.menutoolbar.MenuBuilder;
import com.welneria.framework.gui.menutoolbar.ToolBarBuilder;
import com.welneria.framework.gui.quicksearch.CellRenderer;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.editor.list.AbstractEditorDialog;
import com.zendeno.frontend.editor.list.AbstractListEditor;
import com.zendeno.frontend.trigger.actions.DisableSelectedAction;
import com.zendeno.frontend.trigger.actions.EnableSelectedAction;
import com.zendeno.config.ConfigManager;
import com.zendeno.settings.SettingsItem;
import com.zendeno.trigger.Trigger;
import com.zendeno.trigger.TriggerSet;
import com.zendeno.trigger.TriggerType;

import java.util.List;

import javax.swing.Icon;

public class TriggerListPanel extends AbstractListEditor {
	
	private static final Icon checkboxIcon = DialogUtil.loadIcon("checkbox_16.png");
	
    private DropdownButton actionGroup;
    
    private EnableSelectedAction enableAction;
    private DisableSelectedAction disableAction;
	
	public TriggerListPanel(TriggersViewPanel parent) {
		super(parent);
	}

    @Override
    protected void updateActionStates() {
        super.updateActionStates();
        
        List<Trigger> triggers = getItemList();
        
        int[] indices = getSelectedIndices();
        
        actionGroup.setEnabled(indices.length > 0);
        
        boolean containsEnabled = false, containsDisabled = false;
        
        for (int i : indices) {
            containsEnabled |= triggers.get(i).isEnabled();
            containsDisabled |= !triggers.get(i).isEnabled();
        }
        
        boolean editable = isEditable();
        
        enableAction.setEnabled(containsDisabled && editable);
        disableAction.setEnabled(containsEnabled && editable);
    }

	@Override
	protected void createActions() {
		super.createActions();

        enableAction = new EnableSelectedAction(this);
        disableAction = new DisableSelectedAction(this);
	}

	@Override
	protected void createListPanel() {
		super.createListPanel();
		
        DefaultPopupMenu actionPopupMenu = new DefaultPopupMenu();
        actionPopupMenu.add(enableAction);
        actionPopupMenu.add(disableAction);
        actionGroup = new DropdownButton(null, checkboxIcon, actionPopupMenu);
	}

	@Override
	protected void bindActions() {
        super.bindActions();
        
        int mode = 1;
        KeyBindings.bind(mode, this, enableAction);
        KeyBindings.bind(mode, this, disableAction);
	}

    @Override
    protected CellRenderer createCellRenderer() {
        return new TriggerCellRenderer();
    }

	@Override
	protected String getEditActionDescription() {
		return FrontendMessages.getMessage("edit.trigger.description");
	}

    @Override
    protected String getAddActionText() {
        return FrontendMessages.getMessage("add.trigger.action");
    }

    @Override
    protected String getAddActionDescription() {
        return FrontendMessages.getMessage("add.trigger.description");
    }

    @Override
    protected String getDeleteItemsText(int numTriggers) {
        return FrontendMessages.getMessage("delete.triggers.message", numTriggers);
    }
    
    @Override
    protected void addPopupMenuItems(MenuBuilder builder) {
        super.addPopupMenuItems(builder);
        
        builder.addAction(enableAction, MenuBuilder.PRIORITY_MEDIUM);
        builder.addAction(disableAction, MenuBuilder.PRIORITY_MEDIUM);
        builder.addSpacer(MenuBuilder.PRIORITY_MEDIUM);
    }
    
	@Override
	protected void addToolbarButtons(ToolBarBuilder builder) {
        super.addToolbarButtons(builder);
        
        builder.appendButton(actionGroup, ToolBarBuilder.PRIORITY_LOW);

        builder.appendButton(getAddButton(), ToolBarBuilder.PRIORITY_HIGH);
        builder.appendButton(getSaveButton(), ToolBarBuilder.PRIORITY_HIGH);
        builder.appendSpacer(ToolBarBuilder.PRIORITY_HIGH);
	}

    public void enableTriggers() {
        setTriggersEnabled(true);
    }

    public void disableTriggers() {
        setTriggersEnabled(false);
    }

    /**
     * Each selected trigger is changed and reported through onItemChanged, then the list is marked
     * modified once and the action states refreshed, because the selection's mix of enabled and
     * disabled triggers has changed.
     */
    private void setTriggersEnabled(boolean selectionEnabled) {
        List<Trigger> triggers = getItemList();
        int[] indices = getSelectedIndices();
        
        for (int i : indices) {
            Trigger artifact = triggers.get(i);
            
            artifact.setEnabled(selectionEnabled);
            onItemChanged(artifact);
        }
        
        modified();
        updateActionStates();
    }
    
    protected void select(Trigger artifact) {
        super.select(artifact);
        artifact.resetDescription();
    }

	@Override
	protected String getAddTooltip() {
        return FrontendMessages.getMessage("add.trigger.set.description");
    }

    @Override
    protected String getSaveTooltip() {
        return FrontendMessages.getMessage("save.trigger.set.description");
    }
	
    @Override
    protected AbstractEditorDialog<Trigger> createEditor() {
        return new TriggerEditor(this);
    }

    @Override
    protected AbstractFileDialog<TriggerSet> createSelector() {
    	return new TriggerSetLabels(getProfileSession().getFrontend().getDialogHost());
    }

    @Override
    protected List<TriggerSet> getStoredItems() {
        return ConfigManager.getInstance().getGlobalSettings().getTriggerSets();
    }

    @Override
    protected void applyItems(List triggerSets) {
        ConfigManager.getInstance().getGlobalSettings().setTriggerSets(triggerSets);
    }

    /**
     * No duplicate is made for a configurable type that already appears in the list: null is
     * returned when create is true, otherwise the same instance. For example, with a trigger of
     * configurable type X already listed, copying another X with create true yields null. Every
     * other trigger is returned as trigger.copy().
     */
    protected Trigger copyItem(Trigger trigger, boolean create) {
        TriggerType triggerType = TriggerType.typeOf(trigger);

        if (triggerType != null && triggerType.isConfigurable() && isTypeUsed(triggerType)) {
            return create ? null : trigger;
        }

        return trigger.copy();
    }

    /**
     * Linear scan that compares types by identity; it returns false for an empty list.
     */
    private boolean isTypeUsed(TriggerType triggerType) {
        for (Trigger trigger : getItemList()) {
            if (TriggerType.typeOf(trigger) == triggerType) {
                return true;
            }
        }

        return false;
    }

    protected TriggerSet createItem() {
        return new TriggerSet();
    }

    /**
     * These overrides bridge the base class's SettingsItem signatures to the Trigger-specific
     * methods; the casts require Trigger items.
     */
    @Override
    protected void select(SettingsItem item) {
        select((Trigger) item);
    }

    @Override
    protected SettingsItem newItem() {
        return createItem();
    }

    @Override
    protected SettingsItem copyItem(SettingsItem item, boolean create) {
        return copyItem((Trigger) item, create);
    }
}
