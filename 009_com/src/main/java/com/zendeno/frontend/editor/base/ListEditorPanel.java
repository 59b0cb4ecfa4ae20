/*
 * List editor for ConfigItem entries that are edited in a lazily created ConfigDialog and can be
 * imported from or saved to named presets of type S. Add and edit open the dialog, read its config
 * and its modified and dirty flags once open returns, and then update the list. Changes are
 * reported through the editor context's notifyModified. The add and save toolbar buttons open a
 * PresetChooser in OPEN or SAVE mode, and a preset list changed in the chooser is stored through
 * setItems and Configuration.save. Read-only mode follows the editor context.
 */
package com.zendeno.frontend.editor.base;

import com.welneria.framework.gui.ButtonSpec;
import com.welneria.framework.gui.list.edit.ListEditor;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.welneria.framework.gui.toolbar.ToolBarBuilder;
import com.welneria.framework.presets.NamedPreset;
import com.welneria.framework.presets.PresetChooser;
import com.welneria.framework.presets.PresetMode;
import com.welneria.framework.presets.PresetResult;
import com.zendeno.frontend.dialogs.EditorContext;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.model.ConfigItem;
import com.zendeno.model.Configuration;
import com.zendeno.model.Identifiable;

import java.util.List;

import javax.swing.JButton;

public abstract class ListEditorPanel<C extends ConfigItem, S extends ConfigItem & Identifiable<C>> extends ListEditor<C> {

	//~ Static fields/initializers ---------------------------------------------

	public static final String SAVE_NAME = "save";
	public static final String ADD_NAME = "add";

	//~ Instance fields --------------------------------------------------------

	private EditorContext context;
	private ConfigDialog<C> configDialog;
	private PresetChooser<S> fileChooser;
	private JButton addButton;
	private JButton saveButton;

	//~ Constructors -----------------------------------------------------------

	protected ListEditorPanel(EditorContext context) {
		super(context);

		this.context = context;
		initEditor();
	}

	//~ Abstract Methods -------------------------------------------------------

	protected abstract String getAddTooltip();

	protected abstract String getSaveTooltip();

	protected abstract ConfigDialog<C> createConfigDialog();

	protected abstract PresetChooser<S> createFileChooser();

	protected abstract List<S> getItems();

	protected abstract void setItems(List<S> items);

	protected abstract C copyItem(C config, boolean copyLocation);

	protected abstract S createItem();

	//~ Methods ----------------------------------------------------------------

	@Override
	protected boolean isReorderable() {
		return false;
	}

	public EditorContext getContext() {
		return context;
	}

	public JButton getAddButton() {
		return addButton;
	}

	public JButton getSaveButton() {
		return saveButton;
	}

	@Override
	protected void updateButtonStates() {
		super.updateButtonStates();

		// Save is enabled only when at least one entry exists.
		saveButton.setEnabled(!getEntries().isEmpty());
	}

	@Override
	protected void createComponents() {
		super.createComponents();

		addButton = new JButton(Messages2.ADD_BUTTON);
		addButton.setToolTipText(getAddTooltip());
		addButton.setName(ADD_NAME);
		ButtonSpec.applyTo(addButton);

		saveButton = new JButton(Messages2.SAVE_BUTTON);
		saveButton.setName(SAVE_NAME);
		saveButton.setToolTipText(getSaveTooltip());
		ButtonSpec.applyTo(saveButton);
	}

	@Override
	protected void addListeners() {
		super.addListeners();

		addButton.addActionListener(event -> importItems());
		saveButton.addActionListener(event -> saveItems());
	}

	@Override
	protected void fillPopupMenu(MenuBuilder builder) {
		builder.add(getEditAction(), MenuBuilder.PRIORITY_TOP);
		builder.add(getDuplicateAction(), MenuBuilder.PRIORITY_TOP);
		builder.addSeparator(MenuBuilder.PRIORITY_TOP);
		builder.add(getMoveUpAction(), MenuBuilder.PRIORITY_BOTTOM);
		builder.add(getMoveDownAction(), MenuBuilder.PRIORITY_BOTTOM);
	}

	@Override
	protected void fillToolbar(ToolBarBuilder toolbar) {
		super.fillToolbar(toolbar);

		toolbar.add(addButton, ToolBarBuilder.PRIORITY_LOW);
		toolbar.add(saveButton, ToolBarBuilder.PRIORITY_LOW);
		toolbar.addSeparator(ToolBarBuilder.PRIORITY_LOW);
	}

	@Override
	protected boolean hasToolbar() {
		return true;
	}

	@Override
	public void addEntry() {
		ensureConfigDialog();

		// The result is read as soon as open returns: the dialog's config is appended and selected
		// only when isModified reports false.
		configDialog.applyConfig(null);
		configDialog.open(context.getDialogOwner());

		if (!configDialog.isModified()) {
			C item = configDialog.getConfig();
			appendEntry(item);
			selectEntry(item);

			modified();
		}
	}

	@Override
	protected void editEntry() {
		ensureConfigDialog();

		int[] rows = getSelectedRows();
		// Editing needs exactly one selected row; with none or several, nothing happens.
		if (rows.length != 1) {
			return;
		}

		int index = rows[0];
		// The dialog receives a copy made with copyLocation false, so the list entry stays
		// untouched until replaceEntry swaps in the dialog's result.
		C item = copyItem(getEntries().get(index), false);

		configDialog.applyConfig(item);
		configDialog.open(context.getDialogOwner());

		// The entry is replaced whenever isModified is false, but the context is notified and the
		// list repainted only when the dialog is dirty.
		if (!configDialog.isModified()) {
			item = configDialog.getConfig();
			onItemChanged(item);
			replaceEntry(item, index);

			if (configDialog.isDirty()) {
				modified();
				repaint();
			}
		}
	}

	private void ensureConfigDialog() {
		// The dialog is created once and then reused for every add and edit.
		if (configDialog == null) {
			configDialog = createConfigDialog();
		}
	}

	// to be overridden
	protected void onItemChanged(C item) {
	}

	@Override
	public void modified() {
		context.notifyModified();
	}

	@Override
	public boolean isReadOnly() {
		return isUnsaved();
	}

	protected boolean isUnsaved() {
		return context.isReadOnly();
	}

	private PresetResult<S> showFileChooser(PresetMode mode) {
		if (fileChooser == null) {
			fileChooser = createFileChooser();
		}

		List<S> items = getItems();
		PresetResult<S> definition = fileChooser.showChooser(mode, items);
		// A preset list changed in the chooser replaces the stored one and is saved right away,
		// even when the chooser result is then cancelled.
		if (fileChooser.isListChanged()) {
			setItems(definition.getPresets());
			Configuration.getInstance().save();
		}
		return definition;
	}

	private void importItems() {
		PresetResult<S> definition = showFileChooser(PresetMode.OPEN);
		if (definition.isCancelled()) {
			return;
		}

		int oldSize = getEntries().size();
		C lastItem = null;

		// Each preset item is copied with copyLocation true, and null copies are skipped.
		for (C config : definition.getSelected().getContents()) {
			C copy = copyItem(config, true);
			if (copy != null) {
				lastItem = copy;
				appendEntry(lastItem);
			}
		}

		if (lastItem != null) {
			selectEntry(lastItem);

			// For example, with 3 entries before the import and 2 imported, oldSize 3 is the index
			// of the first imported row.
			selectFrom(oldSize);
		}

		// modified() is called after any import that was not cancelled, even one that added
		// nothing.
		modified();
	}

	private void saveItems() {
		PresetResult<S> definition = showFileChooser(PresetMode.SAVE);
		if (definition.isCancelled()) {
			return;
		}

		Configuration configuration = Configuration.getInstance();

		S item;
		S localFilter = definition.getSelected();
		String title = definition.getName();

		// If the entered name matches the selected preset, that preset is overwritten in place
		// after its old contents are cleared; otherwise a new preset with that name is created.
		if (localFilter != null && ((NamedPreset) definition.getSelected()).getName().equals(title)) {
			item = localFilter;
			item.getContents().clear();
		} else {
			item = createItem();
			((NamedPreset) item).setName(definition.getName());

			List<S> filters = getItems();
			// The new preset is added to the list returned by getItems, so that list must be the
			// stored one for configuration.save to keep it.
			filters.add(item);
		}

		// The preset's contents become a copy of the current entries.
		item.setContents(copyEntries());

		configuration.save();
	}
}
