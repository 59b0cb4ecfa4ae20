package com.zendeno.frontend.editor.list;

import com.welneria.framework.filedialog.AbstractFileDialog;
import com.welneria.framework.filedialog.DialogMode;
import com.welneria.framework.filedialog.Named;
import com.welneria.framework.filedialog.Selection;
import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.gui.list.SelectorList;
import com.welneria.framework.gui.menutoolbar.MenuBuilder;
import com.welneria.framework.gui.menutoolbar.ToolBarBuilder;
import com.zendeno.frontend.panels.SessionSettingsDialog;
import com.zendeno.frontend.panels.SettingsView;
import com.zendeno.settings.AbstractPathSettings;
import com.zendeno.config.ConfigManager;
import com.zendeno.settings.ValueListHolder;

import java.util.List;

import javax.swing.JButton;

/**
 * Base implementation for list editors backed by session settings.
 */
public abstract class AbstractListEditor<C extends AbstractPathSettings, S extends AbstractPathSettings & ValueListHolder<C>> extends SelectorList<C> {
    /**
     * Component name of the save button.
     */
    public static final String SAVE_NAME = "save";

    /**
     * Component name of the add button.
     */
    public static final String ADD_NAME = "add";

    private SettingsView profileSession;

    private JButton addButton;

    private JButton saveButton;

    private AbstractEditorDialog<C> editor;

    private AbstractFileDialog<S> selector;

    protected AbstractListEditor(SettingsView session) {
        super(session);
        profileSession = session;
        init();
    }

    /**
     * Provides the add-button tooltip.
     *
     * @return tooltip text shown for the add action.
     */
    protected abstract String getAddTooltip();

    /**
     * Provides the save-button tooltip.
     *
     * @return tooltip text shown for the save action.
     */
    protected abstract String getSaveTooltip();

    /**
     * Creates the modal editor used for add and edit operations.
     *
     * @return editor instance.
     */
    protected abstract AbstractEditorDialog<C> createEditor();

    /**
     * Creates the file selector used for import and export operations.
     *
     * @return selector instance.
     */
    protected abstract AbstractFileDialog<S> createSelector();

    /**
     * Returns the items used as import/export sources.
     *
     * @return mutable source item list.
     */
    protected abstract List<S> getStoredItems();

    /**
     * Applies imported or replacement items to the underlying settings model.
     *
     * @param items items selected by import/export operations.
     */
    protected abstract void applyItems(List<S> items);

    /**
     * Prepares an edited or opened item before it is persisted.
     *
     * @param setting source item.
     * @param open {@code true} when the item comes from opening/importing.
     * @return prepared item to persist or {@code null} to skip.
     */
    protected abstract C prepareItem(C setting, boolean open);

    /**
     * Creates a new empty source item for saving current values.
     *
     * @return new source item.
     */
    protected abstract S createItem();

    @Override
    protected boolean isSorted() {
        return false;
    }

    /**
     * Returns the settings view that owns this list editor.
     *
     * @return owning settings view.
     */
    public SettingsView getProfileSession() {
        return profileSession;
    }

    /**
     * Returns the add button instance.
     *
     * @return cached add button or {@code null} before UI initialization.
     */
    public JButton getAddButton() {
        return addButton;
    }

    /**
     * Returns the save button instance.
     *
     * @return cached save button or {@code null} before UI initialization.
     */
    public JButton getSaveButton() {
        return saveButton;
    }

    @Override
    protected void updateButtonStates() {
        super.updateButtonStates();
        // Save stays disabled while the list is empty, so a stored item is never written from an
        // empty list.
        saveButton.setEnabled(getItems().size() > 0);
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        addButton = new JButton(SessionSettingsDialog.openIcon);
        addButton.setToolTipText(getAddTooltip());
        addButton.setName(ADD_NAME);
        ToolbarAction.applyStandardSize(addButton);
        saveButton = new JButton(SessionSettingsDialog.saveIcon);
        saveButton.setName(SAVE_NAME);
        saveButton.setToolTipText(getSaveTooltip());
        ToolbarAction.applyStandardSize(saveButton);
    }

    @Override
    protected void addListeners() {
        super.addListeners();
        addButton.addActionListener(e -> openItems());
        saveButton.addActionListener(e -> saveItems());
    }

    @Override
    protected void buildPopupMenu(MenuBuilder builder) {
        builder.addAction(getAddAction(), MenuBuilder.PRIORITY_LOW);
        builder.addAction(getRemoveAction(), MenuBuilder.PRIORITY_LOW);
        builder.addSpacer(MenuBuilder.PRIORITY_LOW);
        builder.addAction(getMoveUpAction(), MenuBuilder.PRIORITY_HIGH);
        builder.addAction(getMoveDownAction(), MenuBuilder.PRIORITY_HIGH);
    }

    @Override
    protected void buildToolBar(ToolBarBuilder builder) {
        super.buildToolBar(builder);
        builder.appendButton(addButton, ToolBarBuilder.PRIORITY_HIGH);
        builder.appendButton(saveButton, ToolBarBuilder.PRIORITY_HIGH);
        builder.appendSpacer(ToolBarBuilder.PRIORITY_HIGH);
    }

    @Override
    protected boolean isEditingSupported() {
        return true;
    }

    /**
     * Adds a new item after opening and applying the editor dialog.
     */
    @Override
    public void addItem() {
        ensureEditor();
        editor.setItem(null);
        editor.showDialog(profileSession.getDialogHost());
        // The item is appended only when the editor is not dirty after the dialog closes; a dirty
        // editor leaves the list unchanged.
        if (!editor.isDirty()) {
            C focus = editor.getItem();
            appendItem(focus);
            setSelectedItem(focus);
            modified();
        }
    }

    /**
     * Edits the currently selected item.
     */
    @Override
    protected void editItem() {
        ensureEditor();

        int[] index = getSelectedIndexes();
        // Editing needs exactly one selected row; with no selection or several selected rows this
        // does nothing.
        if (index.length != 1)
            return;
        int idx = index[0];

        // The item is prepared with open set to false, since it comes from the list and not from
        // an import.
        C focus = prepareItem((C) getItems().get(idx), false);
        editor.setItem(focus);
        editor.showDialog(profileSession.getDialogHost());

        if (!editor.isDirty()) {
            focus = editor.getItem();
            onItemEdited(focus);

            // The edited item replaces the entry at the same index even when nothing changed, but
            // the settings view is marked modified only when the editor reports a change.
            setItemAt(focus, idx);

            if (editor.isModified()) {
                modified();
                repaint();
            }
        }
    }

    /**
     * Lazily initializes the backing editor instance.
     */
    private void ensureEditor() {
        if (editor == null)
            editor = createEditor();
    }

    /**
     * Hook for subclass-specific post edit actions.
     *
     * @param e edited item.
     */
    protected void onItemEdited(C e) {
    }

    @Override
    public void modified() {
        profileSession.markModified();
    }

    @Override
    public boolean canModify() {
        return isEditable();
    }

    /**
     * Returns whether the underlying settings view allows edits.
     *
     * @return {@code true} when editing is allowed.
     */
    protected boolean isEditable() {
        return profileSession.isModifiable();
    }

    /**
     * Imports the values of a stored item chosen in the selector.
     */
    private void openItems() {
        Selection<S> selection = select(DialogMode.OPEN);
        if (selection.isEmpty())
            return;
        // The size is taken before appending, so it is the index of the first imported row, which
        // becomes the lead index below.
        final int size = getItems().size();
        C lastAdded = null;
        for (C value : selection.getItem().getValues()) {
            C prepared = prepareItem(value, true);
            // Items for which prepareItem returns null are skipped; if every item is skipped the
            // selection stays as it was, yet the view is still marked modified.
            if (prepared != null) {
                lastAdded = prepared;
                appendItem(prepared);
            }
        }
        if (lastAdded != null) {
            setSelectedItem(lastAdded);
            setLeadIndex(size);
        }
        modified();
    }

    /**
     * Saves the current list values into a stored item, reusing the selected one if the name matches.
     */
    private void saveItems() {
        Selection<S> selection = select(DialogMode.SAVE);
        if (selection.isEmpty())
            return;

        ConfigManager configManager = ConfigManager.getInstance();
        S s = selection.getItem();
        String name = selection.getName();

        // A new stored item is created when nothing was chosen or when the typed name differs from
        // the chosen item's name; otherwise the chosen item's values are replaced in place.
        if (s == null || !((Named) selection.getItem()).getName().equals(name)) {
            s = createItem();
            ((Named) s).setName(selection.getName());
            getStoredItems().add(s);
        } else
            s.getValues().clear();

        // A copy of the list is stored, so later edits in the list do not change the saved item.
        s.setValues(copyItems());
        configManager.saveAsync();
    }

    /**
     * Opens the selector dialog and persists the stored items when the selector changed them.
     *
     * @return selection made by the user.
     */
    private Selection<S> select(DialogMode mode) {
        if (selector == null)
            selector = createSelector();

        List<S> s = getStoredItems();
        Selection<S> selection = selector.open(mode, s);
        // Changes made inside the selector itself, such as renames or deletions, are applied and
        // saved even when the user then cancels with an empty selection.
        if (selector.wasChanged()) {
            applyItems(selection.getItems());
            ConfigManager.getInstance().saveAsync();
        }
        return selection;
    }
}
