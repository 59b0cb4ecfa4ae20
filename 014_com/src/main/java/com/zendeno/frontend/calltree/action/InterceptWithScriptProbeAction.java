/*
 * Intercept action that adds the selected method as a MethodEntryScript to a new or existing
 * script probe from the session's probe settings. The probe is edited in a ScriptProbeEditor with
 * the new entry already selected.
 */
package com.zendeno.frontend.calltree.action;

import com.zendeno.settings.PathListSupport;
import com.zendeno.config.methods.MethodSignature;
import com.zendeno.probe.config.MethodEntryScript;
import com.zendeno.probe.config.ScriptProbe;
import com.zendeno.core.calltree.MethodInfo2;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.configwizard.ConfigDialog;
import com.zendeno.frontend.probes.ScriptProbeEditor;
import com.zendeno.frontend.calltree2.AbstractCallTreeView;

import java.util.List;

import javax.swing.Action;
import javax.swing.Icon;

/**
 * Extends the raw type, so the overrides take erased parameter types such as PathListSupport,
 * MethodSignature and List and cast to ScriptProbe and MethodEntryScript.
 */
public class InterceptWithScriptProbeAction extends AbstractInterceptAction {

    private static final Icon icon = IconLoader.loadImage("probes_16.png");

    public InterceptWithScriptProbeAction(AbstractCallTreeView panel) {
        super(panel);
        putValue(Action.NAME, "Intercept Method With Script Probe");
        putValue(Action.SHORT_DESCRIPTION,
            "Add a script probe that intercepts the selected method");
        putValue(Action.SMALL_ICON, icon);
    }

    protected ScriptProbe createProbe() {
        return new ScriptProbe();
    }

    protected List<MethodEntryScript> getProbes(ScriptProbe probe) {
        return probe.getMethods();
    }

    @Override
    protected String getTypeName() {
        return "script probe";
    }

    @Override
    protected ProbeTargetDialog<ScriptProbe> createSelector() {
        return new ScriptProbeTargetDialog(getSession());
    }

    @Override
    protected ConfigDialog<ScriptProbe> createDialog() {
        return new ScriptProbeEditor(getSession());
    }

    @Override
    protected List<ScriptProbe> getItems() {
        return getSession().getSessionConf().getProbeSettings().getScriptProbes();
    }

    /**
     * Adds the new probe through the same getScriptProbes list that getItems reads.
     */
    protected void addProbe(ScriptProbe probe) {
        getItems().add(probe);
    }

    protected MethodEntryScript createScriptEntry(MethodInfo2 mi) {
        return new MethodEntryScript(mi);
    }

    protected void registerEntry(MethodEntryScript entry) {
        // The base hook does nothing; getDialog is non-null here because createAndRegister builds
        // the dialog before calling onEntryAdded.
        super.onEntryAdded(entry);
        ((ScriptProbeEditor)getDialog()).selectMethod(entry);
    }

    @Override
    protected void onEntryAdded(MethodSignature entry) {
        // Every entry reaching this hook comes from createEntry, which always builds a
        // MethodEntryScript, so the cast holds.
        registerEntry((MethodEntryScript)entry);
    }

    @Override
    protected MethodSignature createEntry(MethodInfo2 mi) {
        return createScriptEntry(mi);
    }

    @Override
    protected List getExistingList(PathListSupport target) {
        // Returns the probe's method list, which the base class both searches for duplicates and
        // appends to.
        return getProbes((ScriptProbe)target);
    }

    @Override
    protected PathListSupport createItem() {
        return createProbe();
    }

    @Override
    protected void addItem(PathListSupport item) {
        addProbe((ScriptProbe)item);
    }

}
