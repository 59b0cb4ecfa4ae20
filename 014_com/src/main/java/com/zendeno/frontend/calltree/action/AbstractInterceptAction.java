/*
 * Base for actions that add the selected call-tree method, as an entry, to a configured item such
 * as a probe or trigger that holds a list of method entries. perform either creates a new item or
 * lets the user choose an existing one through a selector dialog. createAndRegister then appends
 * the entry, opens the config dialog for the target and returns the edited item. It returns null
 * instead when the entry is a duplicate or the dialog is cancelled. On success the session config
 * goes to a ScriptCompileChecker and the session is updated. Subclasses supply the item lists, the
 * factories and the dialogs.
 */
package com.zendeno.frontend.calltree.action;

import com.zendeno.settings.PathListSupport;
import com.zendeno.config.methods.MethodSignature;
import com.zendeno.core.calltree.MethodInfo2;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.configwizard.ConfigDialog;
import com.zendeno.frontend.script.dialog.ScriptCompileChecker;
import com.zendeno.frontend.calltree2.AbstractCallTreeView;

import java.awt.Window;
import java.util.List;

import javax.swing.JOptionPane;

public abstract class AbstractInterceptAction<
    U extends PathListSupport, T extends U, M extends MethodSignature>
        extends AbstractMethodAction {

    /**
     * Both dialogs are created on first use and reused for every later invocation of this action.
     */
    private ProbeTargetDialog<T> selector;
    private ConfigDialog<U> dialog;

    public AbstractInterceptAction(AbstractCallTreeView panel) {
        super(panel);
        setEnabled(false);
    }

    protected abstract ProbeTargetDialog<T> createSelector();

    protected abstract ConfigDialog<U> createDialog();

    protected abstract List<T> getItems();

    protected abstract void addItem(U item);

    protected abstract T createItem();

    protected abstract List<M> getExistingList(T target);

    protected abstract String getTypeName();

    protected abstract M createEntry(MethodInfo2 mi);

    @Override
    protected void perform(MethodInfo2 mi) {
        List<T> items = getItems();
        if (items.isEmpty()) {
            addNewItem(mi);
        } else {
            if (selector == null) {
                selector = createSelector();
            }
            selector.setTargets(items);
            selector.open(true);
            if (selector.isCancelled()) {
                return;
            }
            if (selector.getMode() == TargetMode.NEW) {
                addNewItem(mi);
            } else {
                T target = selector.getSelectedTarget();
                // An existing target is already in the session list, so unlike addNewItem the
                // result is not added again.
                U item = createAndRegister(target, mi);
                if (item != null) {
                    showDialog();
                }
            }
        }
    }

    protected void onItemAdded(T item) {
    }

    private void showDialog() {
        SessionFrame owner = getSession();

        ScriptCompileChecker checker = new ScriptCompileChecker(owner.getMainWindow());
        checker.check(owner.getSessionConf());

        owner.updateSession(getFrame(), true);
    }

    private void addNewItem(MethodInfo2 mi) {
        U item = createAndRegister(createItem(), mi);
        if (item != null) {
            addItem(item);
            showDialog();
        }
    }

    /**
     * Duplicates are rejected before anything changes; for example, a target whose list already
     * holds an equal entry produces a warning and null.
     */
    private U createAndRegister(T target, MethodInfo2 mi) {
        String name = target.getName();
        M entry = createEntry(mi);
        if (containsEntry(target, entry)) {
            IconLoader.showMessage(
                getParentPanel(), "The selected method is already " +
                    "intercepted by the selected " + getTypeName() + ".",
                null, JOptionPane.WARNING_MESSAGE
            );
            return null;
        }
        // The entry is appended before the dialog opens so the dialog can show it and onEntryAdded
        // can act on it.
        getExistingList(target).add(entry);
        if (dialog == null) {
            dialog = createDialog();
        }
        dialog.setSession(target);
        dialog.setOwner(getFrame());
        onEntryAdded(entry);
        dialog.showModal((Window) getSession().getMainWindow());
        if (dialog.isFinished2()) {
            // the dialog was cancelled, restore the original name
            target.setName(name);
            return null;
        } else {
            onItemAdded(target);
            return dialog.showOverlay();
        }
    }

    protected ConfigDialog<U> getDialog() {
        return dialog;
    }

    protected void onEntryAdded(M entry) {

    }

    private boolean containsEntry(T target, MethodSignature entry) {
        for (MethodSignature ms: getExistingList(target)) {
            if (ms.equals(entry)) {
                return true;
            }
        }
        return false;
    }
}
