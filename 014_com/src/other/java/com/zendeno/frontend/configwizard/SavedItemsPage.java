/*
 * List panel of items C with two extra toolbar buttons. Add loads a saved named collection S into
 * the list, and Save stores the list as such a collection. Both go through a SelectionDialog and
 * persist with ProfilerConfig.saveAsync. New and Edit open a ConfigDialog that is created on first
 * use and reused. The panel reads the item back from getSession once showWizard returns. Every
 * change marks the frontend panel as changed. The list is read-only while that panel reports an
 * active session.
 */
package com.zendeno.frontend.configwizard;

import com.welneria.framework.gui.ButtonStyler;
import com.welneria.framework.gui.list.editable.ItemListPanel;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.welneria.framework.gui.toolbar.ToolBarBuilder;
import com.welneria.framework.selection.DialogAction;
import com.welneria.framework.selection.Named;
import com.welneria.framework.selection.SelectionDialog;
import com.welneria.framework.selection.SelectionResult;
import com.zendeno.frontend.session.SessionAwarePanel;
import com.zendeno.frontend.session.SessionSettingsDialog;
import com.zendeno.settings.ItemListHolder;
import com.zendeno.settings.PathListSupport;
import com.zendeno.settings.ProfilerConfig;

import java.util.List;

import javax.swing.JButton;

public abstract class SavedItemsPage<C extends PathListSupport, S extends PathListSupport & ItemListHolder<C>>
        extends ItemListPanel<C> {
    public static final String SAVE_BUTTON_NAME = "save";

    private SessionAwarePanel config;
    private JButton addButton;
    private JButton saveButton;
    /**
     * Created by ensureEditor on first New or Edit, then reused for every later edit.
     */
    private ConfigDialog<C> editor;
    /**
     * Created by runChooser on first use, then reused.
     */
    private SelectionDialog<S> chooser;

    protected SavedItemsPage(SessionAwarePanel frontend) {
        super(frontend);
        this.config = frontend;
        this.initialize();
    }

    protected abstract String getItemType();

    protected abstract ConfigDialog<C> createEditor();

    protected abstract SelectionDialog<S> createChooser();

    protected abstract List<S> getItems();

    protected abstract void setItems(List<S> items);

    protected abstract C importItem(C item, boolean adding);

    protected abstract S createItem();

    @Override
    protected boolean isSortingEnabled() {
        return false;
    }

    public SessionAwarePanel getConfig() {
        return this.config;
    }

    public JButton getAddButton() {
        return this.addButton;
    }

    public JButton getSaveButton() {
        return this.saveButton;
    }

    @Override
    protected void updateButtonStates() {
        super.updateButtonStates();
        // Save is only enabled while the list has at least one item.
        this.saveButton.setEnabled(this.getListItems().size() > 0);
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        this.addButton = new JButton(SessionSettingsDialog.OPEN_ICON);
        this.addButton.setToolTipText("Add a saved " + this.getItemType() + " to the current list of " + this.getItemTypeName(true));
        ButtonStyler.applyToolbarStyle(this.addButton);
        this.saveButton = new JButton(SessionSettingsDialog.SAVE_ICON);
        this.saveButton.setName("save");
        this.saveButton.setToolTipText("Save a " + this.getItemType() + " from the current list of " + this.getItemTypeName(true));
        ButtonStyler.applyToolbarStyle(this.saveButton);
    }

    @Override
    protected void addListeners() {
        super.addListeners();
        this.addButton.addActionListener(event -> this.onAddClicked());
        this.saveButton.addActionListener(event -> this.onSaveClicked());
    }

    @Override
    protected void populateMenu(MenuBuilder builder) {
        // New and Edit go in the top group; Remove and Remove all go after the separator in the
        // bottom group.
        builder.add(this.getNewButton(), MenuBuilder.PRIORITY_TOP);
        builder.add(this.getEditButton(), MenuBuilder.PRIORITY_TOP);
        builder.addSeparator(MenuBuilder.PRIORITY_TOP);
        builder.add(this.getRemoveButton(), MenuBuilder.PRIORITY_BOTTOM);
        builder.add(this.getRemoveAllButton(), MenuBuilder.PRIORITY_BOTTOM);
    }

    @Override
    protected void populateButtons(ToolBarBuilder buttonList) {
        super.populateButtons(buttonList);
        buttonList.add(this.addButton, ToolBarBuilder.PRIORITY_LOW);
        buttonList.add(this.saveButton, ToolBarBuilder.PRIORITY_LOW);
        buttonList.addSeparator(ToolBarBuilder.PRIORITY_LOW);
    }

    @Override
    protected boolean supportsEditing() {
        return true;
    }

    @Override
    public void addNewItem() {
        this.ensureEditor();
        // A null session starts the editor on a new item.
        this.editor.setSession(null);
        this.editor.showWizard(this.config.getParentTab());
        // The editor's item is added and selected only when isFinished2 reports false after
        // showWizard returns.
        if (!this.editor.isFinished2()) {
            PathListSupport newItem = this.editor.getSession();
            this.addListItem((C)newItem);
            this.onItemSelected((C)newItem);
            this.modified();
        }

    }

    @Override
    protected void editSelectedItem() {
        this.ensureEditor();
        int[] selection = this.getSelectedIndices();
        // Editing needs exactly one selected row; zero or several rows do nothing.
        if (selection.length == 1) {
            int index = selection[0];
            PathListSupport selected = (PathListSupport)this.getListItems().get(index);
            // The editor receives what importItem returns for the selected row, with adding set to
            // false, not the row itself.
            PathListSupport importedItem = this.importItem((C) selected, false);
            ((ConfigDialog) this.editor).setSession(importedItem);
            this.editor.showWizard(this.config.getParentTab());
            if (!this.editor.isFinished2()) {
                PathListSupport newItem = this.editor.getSession();
                this.onItemSelected((C)newItem);
                // The result replaces the row at the same index. The frontend is marked changed
                // and repainted only when the editor reports a change.
                this.replaceListItem((C)newItem, index);
                if (this.editor.isChanged()) {
                    this.modified();
                    this.repaint();
                }
            }
        }

    }

    private void ensureEditor() {
        if (this.editor == null) {
            this.editor = this.createEditor();
        }

    }

    protected void onItemSelected(C item) {
    }

    @Override
    public void modified() {
        this.config.markChanged();
    }

    @Override
    public boolean isEditable() {
        return !this.isReadOnly();
    }

    /**
     * While the frontend's session is active, the list is not editable.
     */
    protected boolean isReadOnly() {
        return this.config.isSessionActive();
    }

    private void onAddClicked() {
        SelectionResult<S> result = this.runChooser(DialogAction.OPEN);
        if (!result.isEmpty()) {
            // The old size is the index of the first row added. For example, 3 rows plus 2
            // imported entries selects from index 3.
            int previousSize = this.getListItems().size();
            PathListSupport lastAdded = null;
            for (PathListSupport entry : (List<PathListSupport>) ((ItemListHolder) result.getItem()).getScriptProbes()) {
                PathListSupport imported = this.importItem((C) entry, true);
                // Entries for which importItem returns null are skipped.
                if (imported != null) {
                    lastAdded = imported;
                    this.addListItem((C)imported);
                }
            }

            if (lastAdded != null) {
                this.onItemSelected((C)lastAdded);
                this.selectFromIndex(previousSize);
            }

            // Runs for any non-empty result, even when every entry was skipped.
            this.modified();
        }

    }

    private void onSaveClicked() {
        SelectionResult<S> result = this.runChooser(DialogAction.SAVE);
        if (!result.isEmpty()) {
            ProfilerConfig profilerConfig = ProfilerConfig.getInstance();
            S found = result.getItem();
            String resultName = result.getName();
            S saved;
            // When the chosen item's name equals the entered name, that item is overwritten after
            // its list is cleared. Otherwise a new item with the entered name is appended to
            // getItems.
            if (found != null && ((Named) result.getItem()).getName().equals(resultName)) {
                saved = found;
                ((ItemListHolder) saved).getScriptProbes().clear();
            } else {
                saved = this.createItem();
                ((Named) saved).setName(result.getName());
                this.getItems().add(saved);
            }

            ((ItemListHolder) saved).setScriptProbes(this.copyListItems());
            profilerConfig.saveAsync();
        }

    }

    private SelectionResult<S> runChooser(DialogAction action) {
        if (this.chooser == null) {
            this.chooser = this.createChooser();
        }

        List<S> items = this.getItems();
        SelectionResult<S> result = this.chooser.showDialog(action, items);
        // When the user changed the stored collections inside the chooser, those changes are
        // written back and saved before the result is returned.
        if (this.chooser.isModified()) {
            this.setItems(result.getItems());
            ProfilerConfig.getInstance().saveAsync();
        }

        return result;
    }
}
