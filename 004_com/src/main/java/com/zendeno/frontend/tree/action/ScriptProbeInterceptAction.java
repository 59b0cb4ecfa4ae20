/*
 * Specializes the method-intercept flow for script probes. The probe list of the session
 * configuration supplies the targets. Each selected method becomes a script probe entry, and the
 * script probe editor serves as the wizard. Once an entry is added, the editor is pointed at that
 * entry.
 */
package com.zendeno.frontend.tree.action;

import com.zendeno.backend.scriptprobe.ScriptProbe;
import com.zendeno.backend.scriptprobe.ScriptProbeEntry;
import com.zendeno.core.heap2.FrameRef;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.probes.ScriptProbeEditor;
import com.zendeno.frontend.wizard.pages.ConfigWizard;
import com.zendeno.frontend.calltree2.CallTreeView;

import java.util.List;

import javax.swing.Icon;

/**
 * A script probe is both the stored item type and the selectable target type, so no conversion
 * between the two is needed.
 */
public class ScriptProbeInterceptAction extends MethodInterceptAction<ScriptProbe, ScriptProbe, ScriptProbeEntry> {
    private static final Icon probeIcon = FrontendUtil.loadImage("probes_16.png");

    public ScriptProbeInterceptAction(CallTreeView window) {
        super(window);
        putValue(NAME, FrontendMessages.getMessage("intercept.with.script.probe.action"));
        putValue(SHORT_DESCRIPTION, FrontendMessages.getMessage("intercept.with.script.probe.description"));
        putValue(SMALL_ICON, probeIcon);
    }

    @Override
    protected ScriptProbe createNew() {
        return new ScriptProbe();
    }

    @Override
    protected List<ScriptProbeEntry> getEntries(ScriptProbe probe) {
        return probe.getEntries();
    }

    @Override
    protected String getAlreadyInterceptedMessage() {
        return FrontendMessages.getMessage("already.intercepted.by.script.probe.alert");
    }

    @Override
    protected TargetSelectionDialog<ScriptProbe> createSelectionWindow() {
        return new ScriptProbeTargetDialog(getFrame());
    }

    @Override
    protected ConfigWizard<ScriptProbe> createController() {
        return new ScriptProbeEditor(getFrame());
    }

    @Override
    protected List<ScriptProbe> getItems() {
        return getFrame().getSessionConf().getProbeConfig().getProbeList();
    }

    @Override
    protected void addItem(ScriptProbe probe) {
        // Appends through getItems, that is, to the list returned by the session's probe
        // configuration.
        getItems().add(probe);
    }

    @Override
    protected ScriptProbeEntry checkInstrumentable(FrameRef method) {
        // No check is made here: any method is accepted and wrapped as an entry.
        return new ScriptProbeEntry(method);
    }

    @Override
    protected void onEntryAdded(ScriptProbeEntry entry) {
        super.onEntryAdded(entry);
        // The cast holds because the controller can only come from createController above, and
        // this hook runs after the controller has been created.
        ScriptProbeEditor dialog = (ScriptProbeEditor) getController();
        dialog.setSelectedSet(entry);
    }
}
