package com.zendeno.frontend.calltree.actions;

import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.editor.list.AbstractEditorDialog;
import com.zendeno.frontend.settings.base.support.SessionConfApplier;
import com.zendeno.frontend.calltree2.CallTreeContext;
import com.zendeno.settings.AbstractPathSettings;
import com.zendeno.b.a.signature.MethodSpec;

import java.awt.Window;
import java.util.List;

/**
 * Superclass of actions that add the selected method to a trigger or a probe.
 */
public abstract class InterceptAction<U extends AbstractPathSettings, T extends U, M extends MethodSpec> extends MethodTreeAction {
    /**
     * Created lazily on first use and reused on later calls, so state from earlier runs may
     * remain.
     */
    private TargetPanel<T> dialog;
    private AbstractEditorDialog<U> editorDialog;

    public InterceptAction(CallTreeContext panel) {
        super(panel);
        setEnabled(false);
    }

    protected abstract TargetPanel<T> createSelectionDialog();

    protected abstract AbstractEditorDialog<U> createEditorDialog();

    protected abstract List<T> getItems();

    protected abstract void applyResult(U result);

    protected abstract T createNewItem();

    protected abstract List<M> getItemMethods(T item);

    protected abstract String getConflictMessage();

    protected abstract M createMethodSpec(MethodDescriptor2 descriptor);

    /**
     * Intercept the specified method. If there are no existing items, a new item is created.
     * Otherwise, a selection dialog lets the user choose an existing item or a new one.
     *
     * @param descriptor a selected method
     */
    @Override
    protected void perform(MethodDescriptor2 descriptor) {
        List<T> existingItems = getItems();
        if (existingItems.isEmpty()) {
            addNewItem(descriptor);
        } else {
            // The selection dialog is only needed when items already exist.
            if (dialog == null) {
                dialog = createSelectionDialog();
            }
            dialog.setTargets(existingItems);
            dialog.setPanelVisible(true);
            // A dismissed dialog aborts without changing any item.
            if (dialog.isDismissed()) {
                return;
            }
            if (dialog.getMode() == TargetMode.NEW) {
                addNewItem(descriptor);
            } else {
                T selectedItem = dialog.getSelectedTarget();
                // A null result means a duplicate or an unconfirmed editor; the editor is then not
                // opened.
                if (createAndAddItem(selectedItem, descriptor) != null) {
                    showEditor();
                }
            }
        }
    }

    /**
     * Called after the method was added to an item and the editor dialog was confirmed.
     *
     * @param item the item of type T
     */
    protected void onItemAdded(T item) {
    }

    private void showEditor() {
        FrontendContext frame = getFrame();
        new SessionConfApplier(frame.getWindow()).apply(frame.getSessionConf());
        frame.showFrame(getTreeView(), true);
    }

    private void addNewItem(MethodDescriptor2 descriptor) {
        T item = createNewItem();
        U newItem = createAndAddItem(item, descriptor);
        if (newItem != null) {
            // Only a new item is added to the session list; existing items already belong to it.
            applyResult((U)newItem);
            showEditor();
        }
    }

    private U createAndAddItem(T item, MethodDescriptor2 descriptor) {
        // The name is saved so it can be put back if the editor is not confirmed.
        String name = item.getName();
        M methodSpec = createMethodSpec(descriptor);

        if (containsEntry(item, methodSpec)) {
            DialogUtil.showMessage(getPanel(), getConflictMessage(), null, 2);
            return null;
        }
        // The spec is added to the item's own list before the editor is shown, and stays there
        // even if the editor is not confirmed.
        getItemMethods(item).add(methodSpec);
        if (editorDialog == null) {
            editorDialog = createEditorDialog();
        }
        editorDialog.setValue(item);
        editorDialog.setOwnerFrame(getTreeView());
        // Runs after setValue so subclasses can reach the editor with the item already loaded.
        onEntryAdded(methodSpec);
        editorDialog.setParentWindow((Window)getFrame().getWindow());
        if (editorDialog.isDirty()) {
            // restore the original name when the editor was not confirmed
            item.setName(name);
            return null;
        }
        onItemAdded(item);
        return editorDialog.getResult();
    }

    protected AbstractEditorDialog<U> getEditorDialog() {
        return editorDialog;
    }

    protected void onEntryAdded(M methodSpec) {
    }

    private boolean containsEntry(T item, MethodSpec methodSpec) {
        List<M> methods = getItemMethods(item);
        for (MethodSpec spec : methods) {
            // Duplicates are detected with MethodSpec.equals.
            if (spec.equals(methodSpec)) {
                return true;
            }
        }
        return false;
    }

}
