/*
 * Fills in the intercept flow for script probes. The item and config types are both
 * ProbeDefinition, and each filter is a ScriptProbeFilter built from the selected method. Existing
 * probes come from the session's script probe settings, and attach adds a new probe to the list
 * returned by getExisting. The target picker is a ScriptProbeSelector and the wizard is a
 * ScriptProbeEditorDialog.
 */
package com.zendeno.frontend.tree.actions;

import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.frontend.Resources;
import com.zendeno.frontend.editor.base.ConfigDialog;
import com.zendeno.frontend.probesettings.ScriptProbeEditorDialog;
import com.zendeno.frontend.toplevel.common.CommonViewsMessages;
import com.zendeno.frontend.calltree.node.CallTreeView;
import com.zendeno.model.probes.ProbeDefinition;
import com.zendeno.model.probes.ScriptProbeFilter;

import java.util.List;

import javax.swing.Action;
import javax.swing.Icon;

public class InterceptWithScriptProbeAction extends AbstractInterceptAction<ProbeDefinition, ProbeDefinition, ScriptProbeFilter> {
    private final static Icon ICON = Resources.loadIcon("probes_16.png");
    
    public InterceptWithScriptProbeAction(CallTreeView owner) {
        super(owner);
        setActionName(CommonViewsMessages.getString("intercept.with.script.probe.action"));
        putValue(Action.SHORT_DESCRIPTION, CommonViewsMessages.getString("intercept.with.script.probe.description"));
        putValue(Action.SMALL_ICON, ICON);
    }

    @Override
    protected ProbeDefinition createBlankItem() {
        return new ProbeDefinition();
    }

    @Override
    protected List<ScriptProbeFilter> getItems(ProbeDefinition probeDefinition) {
        return probeDefinition.getProbes();
    }

    @Override
    protected String getAlreadyInterceptedMessage() {
        return CommonViewsMessages.getString("already.intercepted.by.script.probe.alert");
    }

    @Override
    protected TargetSelectionDialog<ProbeDefinition> createEditor() {
        return new ScriptProbeSelector(getFrontend());
    }

    @Override
    protected ConfigDialog<ProbeDefinition> createWizard() {
        return new ScriptProbeEditorDialog(getFrontend());
    }

    @Override
    protected List<ProbeDefinition> getExisting() {
        // attach adds new probes to the list returned here.
        return getFrontend().getSessionConf().getScriptProbeSettings().getProbes();
    }

    @Override
    protected void attach(ProbeDefinition item) {
        getExisting().add(item);
    }

    @Override
    protected ScriptProbeFilter createFilter(MethodDescriptor2 selection) {
        return new ScriptProbeFilter(selection);
    }

    @Override
    protected void onItemAdded(ScriptProbeFilter filter) {
        // The cast holds because createWizard builds a ScriptProbeEditorDialog. The wizard is
        // already set when addItem calls this hook, so the dialog receives the filter that was
        // just added.
        super.onItemAdded(filter);
        ((ScriptProbeEditorDialog)getWizard()).setProbeType(filter);
    }
}
