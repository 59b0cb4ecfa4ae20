/*
 * List editor for the ConfigItem elements of a settings panel that edits single elements in a
 * ConfigWizard and loads or stores whole lists as named presets. New and edit reuse one wizard
 * created on first use: applyItem prepares it, showWizard runs it, and getItem returns the result.
 * The add and save toolbar buttons open a PresetChooser, also created on first use. Add appends
 * copies of a preset's items; save writes all current elements into a preset, and the
 * configuration is then saved through ConfigManager. Changes to the list call markModified on the
 * settings panel.
 */
package com.zendeno.frontend.wizard.pages;

import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.gui.buttons.ButtonLayout;
import com.welneria.framework.gui.buttons.ToolbarLayout;
import com.welneria.framework.gui.list.editing.AbstractListEditor;
import com.welneria.framework.presets.Preset;
import com.welneria.framework.presets.PresetChooser;
import com.welneria.framework.presets.PresetChooserResult;
import com.welneria.framework.presets.PresetMode;
import com.zendeno.config.ConfigManager;
import com.zendeno.backend.ConfigItem;
import com.zendeno.backend.Named;
import com.zendeno.frontend.settings.SessionSettingsDialog;
import com.zendeno.frontend.settings.SettingsPanel;

import java.util.List;

import javax.swing.JButton;

public abstract class ListEditPanel<Item extends ConfigItem, Entry extends ConfigItem & Named<Item>> extends AbstractListEditor<Item> {
    public static final String SAVE_NAME = "save";
    public static final String ADD_NAME = "add";
    private SettingsPanel project;
    private JButton addButton;
    private JButton saveButton;
    private ConfigWizard<Item> dialog;
    /**
     * Created on first use in showChooser and reused afterwards.
     */
    private PresetChooser<Entry> chooser;

    protected ListEditPanel(SettingsPanel project) {
        super(project);
        this.project = project;
        this.initialize();
    }

    protected abstract String getAddTooltip();

    protected abstract String getSaveTooltip();

    protected abstract ConfigWizard<Item> createDialog();

    protected abstract PresetChooser<Entry> createChooser();

    protected abstract List<Entry> getItems();

    protected abstract void setItems(List<Entry> var1);

    protected abstract Item copyItem(Item var1, boolean var2);

    protected abstract Entry createItem();

    @Override
    protected boolean isSortable() {
        return false;
    }

    public SettingsPanel getProject() {
        return this.project;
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
        // Save is enabled only while the list has at least one element, so the button cannot store
        // an empty list as a preset.
        this.saveButton.setEnabled(this.getElements().size() > 0);
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        this.addButton = new JButton(SessionSettingsDialog.openIcon);
        this.addButton.setToolTipText(this.getAddTooltip());
        this.addButton.setName(ADD_NAME);
        ToolbarAction.applyCompactStyle(this.addButton);
        this.saveButton = new JButton(SessionSettingsDialog.saveIcon);
        this.saveButton.setName(SAVE_NAME);
        this.saveButton.setToolTipText(this.getSaveTooltip());
        ToolbarAction.applyCompactStyle(this.saveButton);
    }

    @Override
    protected void addListeners() {
        super.addListeners();
        this.addButton.addActionListener(event -> this.onAdd());
        this.saveButton.addActionListener(event -> this.onSave());
    }

    @Override
    protected void layoutButtons(ButtonLayout binder) {
        binder.add(this.getNewButton(), ButtonLayout.TOP);
        binder.add(this.getRemoveButton(), ButtonLayout.TOP);
        binder.addSeparator(ButtonLayout.TOP);
        binder.add(this.getMoveUpButton(), ButtonLayout.BOTTOM);
        binder.add(this.getMoveDownButton(), ButtonLayout.BOTTOM);
    }

    @Override
    protected void layoutToolbar(ToolbarLayout bindings) {
        super.layoutToolbar(bindings);
        bindings.add(this.addButton, ToolbarLayout.TRAILING);
        bindings.add(this.saveButton, ToolbarLayout.TRAILING);
        bindings.addSeparator(ToolbarLayout.TRAILING);
    }

    @Override
    protected boolean isEditSupported() {
        return true;
    }

    @Override
    public void addNewElement() {
        ensureDialog();
        // applyItem(null) starts the wizard without an existing item.
        this.dialog.applyItem(null);

        this.dialog.showWizard(this.project.getParentComponent());
        // The new item is added, selected and marked modified only when isSaved reports false
        // after the wizard closes.
        if (!this.dialog.isSaved()) {
            Item item = this.dialog.getItem();
            this.addElement(item);
            this.onSelect(item);
            this.modified();
        }
    }

    @Override
    protected void editSelectedElement() {
        ensureDialog();

        int[] selectedIndices = this.getSelectedIndices();
        // Only a single selection is edited; with none or several selected, nothing happens.
        if (selectedIndices.length != 1) {
            return;
        }

        int index = selectedIndices[0];
        Item item = this.getElements().get(index);
        // The wizard works on a copy made with copyItem(item, false), so the list element changes
        // only through setElement below.
        item = this.copyItem(item, false);

        this.dialog.applyItem(item);
        this.dialog.showWizard(this.project.getParentComponent());

        // The copy replaces the element whenever isSaved is false, but the panel is marked
        // modified and repainted only when the wizard reports a change.
        if (!this.dialog.isSaved()) {
            Item wizardResult = this.dialog.getItem();
            this.onSelect(wizardResult);
            this.setElement(wizardResult, index);

            if (this.dialog.isModified()) {
                this.modified();
                this.repaint();
            }
        }
    }

    private void ensureDialog() {
        if (this.dialog == null) {
            this.dialog = this.createDialog();
        }
    }

    /**
     * Hook for subclasses, called with the item selected after add, edit or loading a preset;
     * empty by default.
     */
    protected void onSelect(Item selectedItem) {
    }

    @Override
    public void modified() {
        this.project.markModified();
    }

    @Override
    public boolean isEditingAllowed() {
        return this.canModify();
    }

    protected boolean canModify() {
        // Editing follows the settings panel's save permission.
        return this.project.isSaveAllowed();
    }

    private void onAdd() {
        PresetChooserResult<Entry> result = this.showChooser(PresetMode.OPEN);
        if (result.isCanceled()) {
            return;
        }

        // The size before adding is the index of the first new element; with three elements, the
        // first copy lands at index 3 and selection starts there.
        int firstItemIndex = this.getElements().size();

        Entry entry = result.getSelected();
        List<Item> items = entry.getEntries();
        Item selectedItem = null;

        for (Item item : items) {
            // copyItem(item, true) may return null, and such items are skipped; selectedItem ends
            // up as the last copy added.
            Item copy = this.copyItem(item, true);
            if (copy != null) {
                selectedItem = copy;
                this.addElement(selectedItem);
            }
        }

        if (selectedItem != null) {
            this.onSelect(selectedItem);
            this.selectFrom(firstItemIndex);
        }
        // The panel is marked modified even when no copy was added.
        this.modified();
    }

    private void onSave() {
        PresetChooserResult<Entry> result = this.showChooser(PresetMode.SAVE);
        if (result.isCanceled()) {
            return;
        }

        ConfigManager app = ConfigManager.getInstance();
        Entry exitsItem = result.getSelected();
        String name = result.getName();
        Entry item;
        // The chosen preset is reused only when its name equals the entered name; its entries are
        // cleared and replaced. Otherwise a new preset with the entered name is appended, so
        // choosing A but typing B creates B and leaves A unchanged.
        if (exitsItem != null && ((Preset)exitsItem).getPresetName().equals(name)) {
            item = exitsItem;
            item.getEntries().clear();
        } else {
            item = this.createItem();
            ((Preset)item).setPresetName(result.getName());
            this.getItems().add(item);
        }
        // The preset receives the panel's elements, and then the whole configuration is saved.
        item.setEntries(this.getAllElements());
        app.saveConfig();
    }

    private PresetChooserResult<Entry> showChooser(PresetMode saveOrOpen) {
        if (this.chooser == null) {
            this.chooser = this.createChooser();
        }

        List<Entry> savedItems = this.getItems();
        PresetChooserResult<Entry> result = this.chooser.show(saveOrOpen, savedItems);
        // If the chooser reports its list as changed, the stored presets are replaced with the
        // chooser's list and saved at once, before the caller handles the result.
        if (this.chooser.isListModified()) {
            this.setItems(result.getPresets());
            ConfigManager.getInstance().saveConfig();
        }

        return result;
    }
}
