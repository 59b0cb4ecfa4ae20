/*
 * Adds a method filter, built from the method selected in the call tree, to a configuration item
 * and then opens a configuration dialog for that item. The item is either a new blank one or an
 * existing one the user picks in a target selection dialog. performOn decides the target. addItem
 * refuses duplicate filters, appends the filter and runs the dialog. Only a non-null result leads
 * to attaching a new item and showing the editor frame. Subclasses supply the item, filter and
 * dialog types and the session list that holds the items.
 */
package com.zendeno.frontend.tree.actions;

import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.Resources;
import com.zendeno.frontend.editor.base.ConfigDialog;
import com.zendeno.frontend.dialogs.config.loading.ConfigLoader;
import com.zendeno.frontend.calltree.node.CallTreeView;
import com.zendeno.model.ConfigItem;
import com.zendeno.model.filters.MethodFilter;

import java.awt.Window;
import java.util.List;

import javax.swing.JOptionPane;

public abstract class AbstractInterceptAction<U extends ConfigItem, T extends U, M extends MethodFilter> extends InstrumentableTreeAction {
    /**
     * Created lazily on first use and then reused, which is why setTargets is called again on
     * every invocation.
     */
    private TargetSelectionDialog<T> editor;
    /**
     * Also created lazily, inside addItem, so getWizard returns null until the first filter has
     * been added.
     */
    private ConfigDialog<U> wizard;
    
    public AbstractInterceptAction(CallTreeView owner) {
        super(owner);
        setEnabled(false);
    }
    
    protected abstract TargetSelectionDialog<T> createEditor();
    protected abstract ConfigDialog<U> createWizard();
    
    protected abstract List<T> getExisting();
    
    protected abstract void attach(U item);
    
    protected abstract T createBlankItem();

    protected abstract List<M> getItems(T item);
    
    protected abstract String getAlreadyInterceptedMessage();
    
    @Override
    protected void performOn(MethodDescriptor2 selection) {
        List<T> items = getExisting();
        if (items.isEmpty()) {
            addNewItem(selection);
        } else {
            if (editor == null) {
                editor = createEditor();
            }
            editor.setTargets(items);
            editor.display(true);
            if (editor.isCancelled()) {
                return;
            }
            
            // Choosing NEW takes the same path as an empty list. Otherwise the filter goes into
            // the chosen item, which is already in the session list and so is not attached again.
            if (editor.getSelectedType() == TargetType.NEW) {
                addNewItem(selection);
            } else {
                T item = editor.getSelectedTarget();
                U config = addItem(item, selection);
                if (config != null) {
                    showEditor();
                }
            }
        }
    }
    
    protected abstract M createFilter(MethodDescriptor2 selection);

    protected void afterAdd(T item) {
    }
    
    private void showEditor() {
        FrontendFrame mainFrame = getFrontend();
        new ConfigLoader(mainFrame.getAppFrame()).load(mainFrame.getSessionConf());
        mainFrame.showFrame(getFrame(), true);
    }
    
    private void addNewItem(MethodDescriptor2 selection) {
        T item = createBlankItem();
        // attach runs only when addItem returns a config, so a blank item that was a duplicate or
        // was rejected never reaches the session list.
        U config = addItem(item, selection);
        if (config != null) {
            attach(config);
            showEditor();
        }
    }
    
    private U addItem(T item, MethodDescriptor2 selection) {
        // Saved before the dialog so that the group id can be put back when the dialog result is
        // discarded below.
        String oldGroupId = item.getGroupId();
        M filter = createFilter(selection);
        if (!containsItem(item, filter)) {
            // The filter is appended before applyConfig, so the wizard is loaded with the item
            // already holding the new filter.
            getItems(item).add(filter);
            if (wizard == null) {
                wizard = createWizard();
            }
            wizard.applyConfig(item);
            wizard.setOwner(getFrame());
            // Runs before showDialog so a subclass can adjust the wizard for this filter, as the
            // script probe action does.
            onItemAdded(filter);
            wizard.showDialog((Window) getFrontend().getAppFrame());
            if (wizard.isModified()) {
                item.setGroupId(oldGroupId);
                return null;
            }
            afterAdd(item);
            // The returned object comes from the wizard, and for new items it is what attach
            // receives.
            return wizard.getConfig();
        } else {
            Resources.showMessage(getView(), getAlreadyInterceptedMessage(), null, JOptionPane.WARNING_MESSAGE);
            return null;
        }
    }

    protected ConfigDialog<U> getWizard() {
        return wizard;   
    }
    
    protected void onItemAdded(M filter) {
        
    }
    
    private boolean containsItem(T item, MethodFilter filter) {
        // Linear scan using MethodFilter.equals. An empty list yields false, so the first filter
        // on an item is always accepted.
        for (MethodFilter mf: getItems(item)) {
            if (mf.equals(filter)) {
                return true;
            }
        }
        
        return false;
    }
}
