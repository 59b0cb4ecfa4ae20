/*
 * Shared flow for attaching a selected method to a configuration item that holds a list of method
 * entries. With no items, a new one is created at once. Otherwise a reused selection dialog lets
 * the user pick an existing item or ask for a new one. The method is then wrapped as an entry,
 * checked for duplicates, appended and passed through a lazily created wizard controller. If an
 * item comes back, the session editor is opened on the persistent frame. Subclasses supply the
 * lists, factories, dialogs and messages.
 */
package com.zendeno.frontend.tree.action;

import com.welneria.framework.gui.BaseFrame;
import com.zendeno.backend.ConfigItem;
import com.zendeno.backend.method.Config;
import com.zendeno.core.heap2.FrameRef;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.settings.wizard.launch.SessionWizardLauncher;
import com.zendeno.frontend.wizard.pages.ConfigWizard;
import com.zendeno.frontend.calltree2.CallTreeView;

import java.awt.Window;
import java.util.List;

import javax.swing.JOptionPane;

public abstract class MethodInterceptAction<U extends ConfigItem, T extends U, M extends Config> extends TreeMethodAction {
    private TargetSelectionDialog<T> selectionWindow;
    private ConfigWizard<U> controller;

    public MethodInterceptAction(CallTreeView view) {
        super(view);
        setEnabled(false);
    }

    protected abstract TargetSelectionDialog<T> createSelectionWindow();
    protected abstract ConfigWizard<U> createController();

    protected abstract List<T> getItems();
    protected abstract void addItem(U item);
    protected abstract T createNew();
    protected abstract List<M> getEntries(T item);
    protected abstract String getAlreadyInterceptedMessage();
    /**
     * Despite its name, the returned value is the entry object that gets stored and compared for
     * duplicates.
     */
    protected abstract M checkInstrumentable(FrameRef method);

    @Override
    protected void applyTo(FrameRef method) {
        final List<T> items = getItems();

        if (items.isEmpty()) {
            createAndAdd(method);
        } else {
            // Created once and reused on later runs. Its targets are refreshed on every run, so
            // newly added items appear.
            if (selectionWindow == null) {
                selectionWindow = createSelectionWindow();
            }

            selectionWindow.setTargets(items);

            selectionWindow.setShown(true);

            if (!selectionWindow.isCancelled()) {
                if (selectionWindow.getSelectedType() == TargetType.NEW) {
                    createAndAdd(method);
                } else {
                    T selection = selectionWindow.getSelectedTarget();
                    // An existing target is already in the item list, so only the editor is opened
                    // and addItem is skipped.
                    U entry = addEntry(selection, method);
                    if (entry != null) {
                        showEditor();
                    }
                }
            }
        }
    }

    protected void onItemAdded(T item) {
    }

    private void showEditor() {
        MainWindow frame = getFrame();
        SessionWizardLauncher wizardLauncher = new SessionWizardLauncher(frame.getWindow());
        wizardLauncher.start(frame.getSessionConf());
        BaseFrame panel = getPanel();
        frame.showFrame(panel, true);
    }

    private void createAndAdd(FrameRef method) {
        U item = addEntry(createNew(), method);

        if (item != null) {
            addItem(item);
            showEditor();
        }
    }

    private U addEntry(T item, FrameRef method) {
        // Kept so the label can be put back when the controller reports the item as saved, which
        // also makes this method return null.
        String savedName = item.getLabel();

        M config = checkInstrumentable(method);
        // Equality is Config.equals over the item's current entries. A duplicate shows a warning,
        // adds nothing and returns null, so the caller neither adds the item nor opens the editor.
        if (containsEntry(item, config)) {
            DialogUtil.showMessage(getHost(), getAlreadyInterceptedMessage(), null, JOptionPane.WARNING_MESSAGE);
            return null;
        } else {
            getEntries(item).add(config);
        }

        if (controller == null) {
            controller = createController();
        }

        controller.applyItem(item);
        controller.setOwnerWindow(getPanel());

        // Runs after applyItem, so subclass hooks can reach the controller with this item already
        // loaded.
        onEntryAdded(config);

        controller.setParentWindow((Window) getFrame().getWindow());

        if (controller.isSaved()) {
            item.setLabel(savedName);
            return null;
        }

        onItemAdded(item);

        return controller.getItem();
    }

    protected ConfigWizard<U> getController() {
        return controller;
    }

    protected void onEntryAdded(M entry) {
    }

    private boolean containsEntry(T item, Config newProbe) {
        for (Config probe : getEntries(item)) {
            if (probe.equals(newProbe)) {
                return true;
            }
        }
        return false;
    }
}
