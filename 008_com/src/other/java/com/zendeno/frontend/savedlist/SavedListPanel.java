package com.zendeno.frontend.savedlist;

import com.common.ui.chooser.ChooserMode;
import com.common.ui.chooser.ChooserResult;
import com.common.ui.chooser.ItemChooser;
import com.A.A.B.chooser.Named;
import com.common.ui.widgets.AbstractItemPanel;
import com.sylanex.widgets.ButtonIcons;
import com.sylanex.widgets.ComponentBoxes;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.settings.ProbePanelBase;
import com.zendeno.frontend.settings.SessionSettingsDialog;
import com.zendeno.config.ConfigManager;
import com.zendeno.model.ConfigNode;
import com.zendeno.model.NamedItem;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.Box;
import javax.swing.JButton;

/**
 * Panel that edits the current list of configured items and can add them from, or save them to, a
 * named saved list handled by the chooser.
 */
public abstract class SavedListPanel<C extends ConfigNode, S extends ConfigNode & NamedItem<C>> extends AbstractItemPanel<C> {

    private ProbePanelBase context;
    private JButton addButton, saveButton;
    private ItemEditorDialog<C> editorDialog;
    private ItemChooser<S> chooser;

    protected abstract String getItemTypeName();

    protected abstract ItemEditorDialog<C> createEditor();

    protected abstract ItemChooser<S> createChooser();

    protected abstract List<S> getItems();

    protected abstract C prepareItem(C item);

    protected abstract S createItem();

    /**
     * initialize() runs from the super constructor's caller, so subclass fields are not yet
     * assigned when createComponents and the abstract hooks first run.
     */
    protected SavedListPanel(ProbePanelBase context) {
        super(context);
        this.context = context;
        initialize();
    }

    @Override
    protected boolean allowsMultiSelect() {
        return false;
    }

    public ProbePanelBase getContext() {
        return context;
    }

    public JButton getAddButton() {
        return addButton;
    }

    public JButton getSaveButton() {
        return saveButton;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        Object source = event.getSource();
        if (source == addButton) openItems();
        else if (source == saveButton) saveItem();
        else super.actionPerformed(event);
    }

    @Override
    protected void updateActions() {
        super.updateActions();
        // Saving is only offered when at least one item is displayed, so a saved list is never
        // created from an empty list.
        saveButton.setEnabled(getDisplayedItems().size() > 0);
    }

    @Override
    protected void createComponents() {
        super.createComponents();

        addButton = new JButton(SessionSettingsDialog.OPEN_ICON);
        addButton.setToolTipText("Add a saved " + getItemTypeName() + " to the current list of " + describeType(true));
        ButtonIcons.style(addButton);

        saveButton = new JButton(SessionSettingsDialog.SAVE_ICON);
        saveButton.setName("save");
        saveButton.setToolTipText("Save a " + getItemTypeName() + " from the current list of " + describeType(true));
        ButtonIcons.style(saveButton);
    }

    @Override
    protected void addListeners() {
        super.addListeners();
        addButton.addActionListener(this);
        saveButton.addActionListener(this);
    }

    @Override
    protected void buildMenu(MenuBuilder menu) {
        menu.addGroup(getOpenActions(), MenuBuilder.PRIORITY_HIGH);
        menu.addGroup(getSaveActions(), MenuBuilder.PRIORITY_HIGH);
        menu.addSeparator(MenuBuilder.PRIORITY_HIGH);
        menu.addGroup(getEditActions(), MenuBuilder.PRIORITY_LOW);
        menu.addGroup(getDeleteActions(), MenuBuilder.PRIORITY_LOW);
    }

    @Override
    protected Box createToolBar() {
        return ComponentBoxes.createBox(new Component[]{
                getFilterPanel(), getTitleLabel(), getSearchField(), Box.createVerticalGlue(),
                addButton, saveButton, Box.createVerticalStrut(10), getListPanel(), getStatusBar()
        }, 0);
    }

    @Override
    protected boolean hasToolBar() {
        return true;
    }

    protected abstract void setItems(List<S> items);

    @Override
    protected void addItem() {
        ensureEditor();
        editorDialog.setItem(null);
        editorDialog.setOwnerDialog(context.getOwnerDialog());

        // The item is taken over only when isAccepted() is false; inverting this test would add
        // items after a cancel and drop them after an accept.
        if (!editorDialog.isAccepted()) {
            ConfigNode newItem = editorDialog.getItem();
            // The editor was given null, so getItem() returns the newly built item, which is
            // appended and then selected.
            addToList((C) newItem);
            selectItem((C) newItem);
            fireChanged();
        }
    }

    @Override
    protected void editItem() {
        ensureEditor();

        int[] selection = getSelectedIndices();
        // Editing works on exactly one row; an empty or multiple selection does nothing.
        if (selection.length != 1) return;

        int index = selection[0];
        C item = (C) getDisplayedItems().get(index);
        // prepareItem may return a different instance, and that instance is what the editor sees
        // and what replaces the row.
        item = prepareItem(item);
        editorDialog.setItem(item);
        editorDialog.setOwnerDialog(context.getOwnerDialog());

        if (!editorDialog.isAccepted()) {
            item = editorDialog.getItem();
            onItemEdited(item);
            // The row is replaced even when nothing changed, but only a modified dialog marks the
            // settings as changed.
            replaceItemAt(item, index);

            if (editorDialog.isModified()) {
                fireChanged();
                repaint();
            }
        }
    }

    private void ensureEditor() {
        // The editor is created lazily and reused for every add and edit of this panel.
        if (editorDialog == null) editorDialog = createEditor();
    }

    protected void onItemEdited(C item) {
    }

    @Override
    public void fireChanged() {
        context.markChanged();
    }

    private void openItems() {
        ChooserResult<S> chooserResult = showChooser(ChooserMode.OPEN);
        if (chooserResult.isCancelled()) return;

        // The size before adding is kept so selectNewItems can select from that index on, e.g. 3
        // old rows plus 2 added selects rows 3 and 4.
        int numItems = getDisplayedItems().size();

        C last = null;
        for (ConfigNode item : chooserResult.getSelected().getEntries()) {
            item = prepareItem((C) item);
            // Entries that prepareItem rejects with null are skipped and never become the selected
            // item.
            if (item == null) continue;
            last = (C) item;
            addToList(last);
        }

        if (last != null) {
            selectItem(last);
            selectNewItems(numItems);
        }

        // Runs even when every entry was skipped, so the settings are marked changed after any
        // non-cancelled open.
        fireChanged();
    }

    private void saveItem() {
        ChooserResult<S> chooserResult = showChooser(ChooserMode.SAVE);
        if (chooserResult.isCancelled()) return;

        ConfigManager cache = ConfigManager.getInstance();

        S item = chooserResult.getSelected();
        S typed;
        // A missing selection or a name typed that differs from the selected entry creates a new
        // saved list under that name; otherwise the selected list is overwritten in place.
        if (item == null || !((Named) chooserResult.getSelected()).getName().equals(chooserResult.getName())) {
            typed = createItem();
            ((Named) typed).setName(chooserResult.getName());
            getItems().add(typed);
        } else {
            typed = item;
            // The old entries are cleared before the current ones are set, so an overwrite never
            // keeps stale entries.
            typed.getEntries().clear();
        }

        typed.setEntries(getCurrentEntries());
        cache.saveConfig();
    }

    private ChooserResult<S> showChooser(ChooserMode mode) {
        if (chooser == null) chooser = createChooser();
        List<S> items = getItems();
        ChooserResult<S> result = chooser.choose(mode, items);
        // Renames or deletions made inside the chooser are written back and persisted even when
        // the chooser is then cancelled.
        if (chooser.isModified()) {
            setItems(result.getItems());
            ConfigManager.getInstance().saveConfig();
        }
        return result;
    }
}
