/*
 * List view of a trigger's current items, with toolbar buttons to load items from a saved template
 * and to save the current list as a named template. Adding and editing go through a lazily created
 * ItemSelectionDialog. onActivate opens it with no item, and onReset opens it on the adopted item
 * of the single selected row. In both cases the dialog's result is taken only when the dialog does
 * not report completed. Templates are reached through a lazily created file handler over
 * getItems2; if the handler returns a different template list, that list replaces the stored one
 * and the global config is saved.
 */
package com.zendeno.frontend.settings.triggers.editor;

import com.welneria.framework.templates.TemplateDialogBase;
import com.welneria.framework.templates.TemplateOperation;
import com.welneria.framework.templates.TemplateSaveResult;
import com.welneria.framework.filedialog.Named;
import com.welneria.framework.gui.IconLoader;
import com.welneria.framework.gui.list.selection.JListView;
import com.welneria.framework.gui.toolbar.ButtonBarBuilder;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.welneria.framework.util.ModelObject;
import com.zendeno.frontend.settings.AbstractOptionPanel;
import com.zendeno.frontend.settings.SessionSettingsPage;
import com.zendeno.session.ConfigStore;
import com.zendeno.session.EntryListHolder;
import com.zendeno.session.SessionConfigBase;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.List;

import javax.swing.JButton;

public abstract class SavedItemsPanel extends JListView {
    private AbstractOptionPanel owner;
    private JButton addButton;
    private JButton saveButton;
    private ItemSelectionDialog dialog;
    /**
     * Created on the first file action and reused afterwards.
     */
    private TemplateDialogBase fileHandler;

    protected SavedItemsPanel(AbstractOptionPanel abstractoptionpanel) {
        super(abstractoptionpanel);
        // owner is stored before init runs.
        owner = abstractoptionpanel;
        init();
    }

    protected abstract String getItemKind();

    protected abstract ItemSelectionDialog createDialog();

    protected abstract TemplateDialogBase createFileHandler();

    protected abstract List getItems2();

    protected abstract void setItems2(List list);

    protected abstract ModelObject adoptItem(ModelObject s);

    protected abstract SessionConfigBase createItem();

    @Override
    protected boolean shouldInit() {
        return false;
    }

    public AbstractOptionPanel getOwner() {
        return owner;
    }

    public JButton getAddButton() {
        return addButton;
    }

    public JButton getSaveButton() {
        return saveButton;
    }

    @Override
    protected void updateState() {
        super.updateState();
        // Save is enabled only while the visible list holds at least one item, so an empty list
        // cannot be saved as a template.
        saveButton.setEnabled(getItemsView().size() > 0);
    }

    @Override
    protected void initScrollPane() {
        super.initScrollPane();
        addButton = new JButton(SessionSettingsPage.openIcon);
        addButton.setToolTipText("Add a saved " + getItemKind() + " to the current list of " + getItemLabel(true));
        IconLoader.styleToolbarButton(addButton);
        saveButton = new JButton(SessionSettingsPage.saveIcon);
        saveButton.setName("save");
        saveButton.setToolTipText("Save a " + getItemKind() + " from the current list of " + getItemLabel(true));
        IconLoader.styleToolbarButton(saveButton);
    }

    @Override
    protected void addMouseListeners() {
        super.addMouseListeners();
        addButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionevent) {
                loadItems();
            }

        });
        saveButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionevent) {
                saveItems();
            }

        });
    }

    @Override
    protected void buildMenuItems(MenuBuilder menubuilder) {
        menubuilder.addAction(getEditSection(), MenuBuilder.PRIORITY_HIGH);
        menubuilder.addAction(getDeleteSection(), MenuBuilder.PRIORITY_HIGH);
        menubuilder.addSeparator(MenuBuilder.PRIORITY_HIGH);
        menubuilder.addAction(getSortSection(), MenuBuilder.PRIORITY_LOW);
        menubuilder.addAction(getReorderSection(), MenuBuilder.PRIORITY_LOW);
    }

    @Override
    protected void populateToolbar(ButtonBarBuilder buttonbarbuilder) {
        super.populateToolbar(buttonbarbuilder);
        buttonbarbuilder.addButton(addButton, ButtonBarBuilder.PRIORITY_LOW);
        buttonbarbuilder.addButton(saveButton, ButtonBarBuilder.PRIORITY_LOW);
        buttonbarbuilder.addGlue(ButtonBarBuilder.PRIORITY_LOW);
    }

    @Override
    protected boolean hasEditSection() {
        return true;
    }

    @Override
    public void onActivate() {
        ensureDialog();
        // Passing null gives the dialog no existing item, unlike onReset, which passes the adopted
        // selected item.
        dialog.applySelection((ModelObject) null);
        dialog.showDialogFor(owner.getParentWindow());
        // The result is used only while isCompleted is false; if the dialog reports completed,
        // nothing is added.
        if (!dialog.isCompleted()) {
            // The dialog's item is appended, selected, and the owner panel is refreshed.
            ModelObject sessionconfigbase = dialog.showBusyOverlay();
            addItem(sessionconfigbase);
            setSelectedItem(sessionconfigbase);
            onReload();
        }
    }

    @Override
    protected void onReset() {
        ensureDialog();
        int ai[] = getSelectedIndices();
        // Editing needs exactly one selected row; zero or several selected rows do nothing.
        if (ai.length != 1)
            return;
        int i = ai[0];
        // The row's item passes through adoptItem before editing, and the dialog's result later
        // replaces the row at the same index i.
        ModelObject sessionconfigbase = adoptItem((ModelObject) getItemsView().get(i));
        dialog.applySelection(sessionconfigbase);
        dialog.showDialogFor(owner.getParentWindow());
        if (!dialog.isCompleted()) {
            ModelObject sessionconfigbase1 = dialog.showBusyOverlay();
            // onItemAdded is an empty hook that subclasses may override to adjust the edited item
            // before it is stored.
            onItemAdded(sessionconfigbase1);
            setItemAt(sessionconfigbase1, i);
            // The row is replaced either way, but the owner refresh and repaint happen only when
            // the dialog's changed flag is set.
            if (dialog.isChanged()) {
                onReload();
                repaint();
            }
        }
    }

    private void ensureDialog() {
        if (dialog == null)
            dialog = createDialog();
    }

    protected void onItemAdded(ModelObject sessionconfigbase) {
    }

    @Override
    public void onReload() {
        owner.onRefresh();
    }

    private void loadItems() {
        TemplateSaveResult fileresult = performFileAction(TemplateOperation.OPEN);
        if (fileresult.isCancelled())
            return;
        // The old size marks where the appended items begin. With 3 existing items and a template
        // of 2, rows 3 and 4 are added, the lead index becomes 3 and the last added item (row 4)
        // is selected.
        int i = getItemsView().size();
        ModelObject sessionconfigbase = null;
        EntryListHolder entrylistholder = (EntryListHolder) fileresult.getSelected();
        for (Iterator iterator = entrylistholder.getEntries().iterator(); iterator.hasNext(); ) {
            ModelObject sessionconfigbase1 = (ModelObject) iterator.next();
            ModelObject sessionconfigbase2 = adoptItem(sessionconfigbase1);
            // Entries for which adoptItem returns null are skipped. If every entry is skipped,
            // nothing is selected, but the owner is still refreshed.
            if (sessionconfigbase2 != null) {
                sessionconfigbase = sessionconfigbase2;
                addItem(sessionconfigbase2);
            }
        }

        if (sessionconfigbase != null) {
            setSelectedItem(sessionconfigbase);
            setLeadIndex(i);
        }
        onReload();
    }

    private void saveItems() {
        TemplateSaveResult fileresult = performFileAction(TemplateOperation.SAVE);
        if (fileresult.isCancelled())
            return;
        ConfigStore configstore = ConfigStore.getInstance();
        SessionConfigBase sessionconfigbase = (SessionConfigBase) fileresult.getSelected();
        String s = fileresult.getName();
        SessionConfigBase sessionconfigbase1;
        // If a template was selected and its name equals the entered name, that template is
        // overwritten: its entries are cleared and then replaced. Otherwise, for a new name or no
        // selection, a new item with the entered name is created and appended to the templates.
        if (sessionconfigbase != null && ((Named) ((SessionConfigBase) fileresult.getSelected())).getName().equals(s)) {
            sessionconfigbase1 = sessionconfigbase;
            ((EntryListHolder) sessionconfigbase1).getEntries().clear();
        } else {
            sessionconfigbase1 = createItem();
            ((Named) sessionconfigbase1).setName(fileresult.getName());
            getItems2().add(sessionconfigbase1);
        }
        ((EntryListHolder) sessionconfigbase1).setEntries(getItems());
        configstore.saveDefault();
    }

    private TemplateSaveResult performFileAction(TemplateOperation fileaction) {
        if (fileHandler == null)
            fileHandler = createFileHandler();
        List list = getItems2();
        TemplateSaveResult fileresult = fileHandler.showDialog(fileaction, list);
        // When the file dialog hands back a template list that is not equal to the stored one, it
        // is written back and persisted before the caller inspects the result.
        if (!fileresult.getTemplates().equals(list)) {
            setItems2(fileresult.getTemplates());
            ConfigStore.getInstance().saveDefault();
        }
        return fileresult;
    }
}
