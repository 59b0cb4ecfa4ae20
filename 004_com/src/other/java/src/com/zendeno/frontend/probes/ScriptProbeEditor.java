/*
 * Runs a configuration wizard that creates or edits a ScriptProbeSet, with pages supplied by four
 * ProbeAction objects (name, content, script and type). createPages builds the action list and
 * adds one page per action, either tabbed or plain. setProbe then loads a set, or a new one when
 * given null, registers the wizard as a change listener, fills the combo model with the set's
 * probes and refreshes every action. onActionChanged routes named changes to the matching actions.
 * Hiding the wizard removes the listener and clears the selected probe, while getItem and
 * applyItem expose the edited set to the list panel.
 */
package com.zendeno.frontend.probes;

import com.welneria.framework.gui.DialogButtons;
import com.zendeno.backend.ConfigItem;
import com.zendeno.backend.script.ScriptProbe;
import com.zendeno.backend.script.ScriptProbeSet;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUi;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.settings.probes.actions.ContentAction;
import com.zendeno.frontend.settings.probes.actions.NameAction;
import com.zendeno.frontend.settings.probes.actions.ProbeAction;
import com.zendeno.frontend.settings.probes.actions.ScriptAction;
import com.zendeno.frontend.settings.probes.actions.TypeAction;
import com.zendeno.frontend.wizard.pages.ConfigWizard;
import com.zendeno.platform.PlatformDetector;

import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultComboBoxModel;

public class ScriptProbeEditor extends ConfigWizard {

    /**
     * This is the set being edited. After setProbe it is never null, because a null argument is
     * replaced with a new set.
     */
    private ScriptProbeSet currentProbe;

    /**
     * The list is built in createPages, and its order is the order in which the pages are added.
     * refreshActions, onActionChanged and bindActions all iterate over it.
     */
    private List<ProbeAction> actionList;

    private DefaultComboBoxModel<ScriptProbe> setComboModel;

    /**
     * This is the probe chosen within the set. When it is non-null and the set has a non-empty
     * name, the wizard opens on the content page.
     */
    private ScriptProbe selectedSet;

    public ScriptProbeEditor(ScriptProbeSetsPanel listPanel) {
        super(listPanel.getProject());
        initialize();
    }


    public ScriptProbeEditor(MainWindow mainFrame) {
        super(mainFrame);
        initialize();
    }


    @Override
    protected void initialize() {
        super.initialize();
        bindActions();
    }


    @Override
    public String getConfigKey() {
        return ScriptProbesView.CONFIG_KEY;
    }

    @Override
    protected void createModels() {
        super.createModels();

        setComboModel = new DefaultComboBoxModel<>();
    }

    public ScriptProbeSet initSources() {
        return currentProbe;
    }

    /**
     * A null argument means create: the create title is used and a fresh ScriptProbeSet is made.
     * Otherwise the given set is edited in place and is not copied here.
     */
    public void setProbe(ScriptProbeSet probe) {
        this.currentProbe = probe;

        resetState();

        setPageMode(NameAction.EDIT_MODE);

        if (currentProbe == null) {
            setWizardTitle(FrontendMessages.getMessage("create.script.probe.title"));
            currentProbe = new ScriptProbeSet();
        } else {
            setWizardTitle(FrontendMessages.getMessage("modify.script.probe.title"));
        }

        // The listener is registered on whichever set ends up current, and setVisible(false)
        // removes it from the same set.
        currentProbe.addChangeListener(this);

        reloadSets();
        // The first probe of the set is selected. reloadSets has just rebuilt the model from
        // currentProbe.getProbes().
        setComboModel.setSelectedItem(setComboModel.getElementAt(0));

        refreshActions();

        // Both flags are cleared after all loading steps, so any modification recorded while the
        // set was being loaded is reset.
        setSaved(false);
        setModified(false);
    }


    public void refreshActions() {
        for (ProbeAction action : actionList) {
            action.refresh();
        }
    }


    @Override
    public void onActionChanged(String actionName) {
        // Names are matched exactly, so every action with that name is updated and an unknown name
        // updates none.
        for (ProbeAction action : actionList) {
            if (action.getName().equals(actionName)) {
                action.update();
            }
        }
    }


    @Override
    public synchronized void cancel() {
        // Only a modified wizard asks for confirmation, and answering NO returns without closing
        // anything.
        if (isModified()) {
            if (FrontendUi.showDialog(this, FrontendMessages.getMessage("confirm.cancel.alert"),
                    FrontendMessages.getMessage("discard.script.probe.message"),
                    DialogButtons.YES, DialogButtons.NO, 3) == DialogButtons.NO) {
                // Cancel canceling
                return;
            }

            // On macOS the close is delayed by 300 ms after the confirmation dialog. An interrupt
            // only ends the wait early and does not stop the cancel.
            if (PlatformDetector.isMacOs()) {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException ignored) {}
            }
        }

        // Saved is set before super.cancel() on both paths that reach it: the unmodified one and
        // the confirmed-discard one.
        setSaved(true);

        super.cancel();
    }


    @Override
    public void setVisible(boolean b) {
        super.setVisible(b);

        if (!b) {
            if (currentProbe != null) {
                currentProbe.removeChangeListener(this);
            }

            selectedSet = null;
        }
    }


    @Override
    protected void createPages() {
        actionList = new ArrayList<>();
        actionList.add(new NameAction(this));
        actionList.add(new ContentAction(this));
        actionList.add(new ScriptAction(this));
        actionList.add(new TypeAction(this));

        for (ProbeAction action : actionList) {
            if (action.isTabbed()) {
                addTabbedPage(action.getTabs(), action.getName(), action.getDescription());
            } else {
                addPage(action.getName(), action.getDescription());
            }

            // Each action is also registered under its page name, which is the same name that
            // onActionChanged matches against.
            addActionPage(action, action.getName());
        }

        bindActions();
    }


    @Override
    protected boolean supportsSave() {
        return true;
    }


    private void bindActions() {
        for (ProbeAction action : actionList) {
            bindAction(action);
        }
    }

    /**
     * The model is cleared and refilled from currentProbe, so this must run after setProbe has set
     * the probe. It can be called again after the set's probes change.
     */
    public void reloadSets() {
        setComboModel.removeAllElements();

        for (ScriptProbe probe : currentProbe.getProbes()) {
            setComboModel.addElement(probe);
        }
    }


    public void setSelectedSet(ScriptProbe script) {
        selectedSet = script;
    }


    public ScriptProbe getSelectedSet() {
        return selectedSet;
    }


    // Opens the content page when a probe is selected in a named set
    @Override
    protected String getInitialPage() {
        // Here getName() must not return null. With an empty name, the base class's initial page
        // is used even when a probe is selected.
        return (selectedSet == null || initSources().getName().isEmpty()) ? super.getInitialPage() : ContentAction.TITLE;
    }


    @Override
    public ConfigItem getItem() {
        return initSources();
    }


    @Override
    public void applyItem(ConfigItem config) {
        // The config is cast and handed to setProbe, so applying an item also resets the wizard
        // state, titles and listener exactly as opening it does.
        setProbe((ScriptProbeSet) config);
    }

}
