package com.zendeno.frontend.calltree.actions;

import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.editor.list.AbstractEditorDialog;
import com.zendeno.frontend.probes.ScriptProbeEditorDialog;
import com.zendeno.frontend.bookmarks.CommonMessages;
import com.zendeno.frontend.calltree2.CallTreeContext;
import com.zendeno.settings.AbstractPathSettings;
import com.zendeno.b.a.signature.MethodSpec;
import com.zendeno.b.probe.ScriptEntryPoint;
import com.zendeno.b.probe.ScriptProbe;

import java.util.List;

import javax.swing.Action;
import javax.swing.Icon;

/**
 * An action that can add an entry point to script probe in call trees.
 */
public class InterceptWithScriptProbeAction extends InterceptAction {
    /**
     * The raw superclass means the generic overrides below take AbstractPathSettings and cast it.
     */
    private static final Icon icon = DialogUtil.loadIcon("probes_16.png");

    public InterceptWithScriptProbeAction(CallTreeContext panel) {
        super(panel);
        setActionName(CommonMessages.getString("intercept.with.script.probe.action"));
        putValue(Action.SHORT_DESCRIPTION, CommonMessages.getString("intercept.with.script.probe.description"));
        putValue(Action.SMALL_ICON, icon);
    }

    /**
     * Create a script probe.
     *
     * @return a new {@link ScriptProbe}.
     */
    protected ScriptProbe createProbe() {
        ScriptProbe scriptProbe = new ScriptProbe();
        return scriptProbe;
    }

    /**
     * Returns the list of entry points of the specified probe.
     *
     * @param probe the current script probe instance
     * @return the list of entrypoints for the probe.
     * @see ScriptEntryPoint
     */
    protected List<ScriptEntryPoint> getProbeList(ScriptProbe probe) {
        return probe.getScriptMethods();
    }

    /**
     * Returns the string indicating that the selected method is already intercepted by the selected script probe.
     * @return the conflict message
     */
    @Override
    protected String getConflictMessage() {
        return CommonMessages.getString("already.intercepted.by.script.probe.alert");
    }

    /**
     * Constructs a new {@link ScriptProbeTargetPanel}
     * @return a new selection dialog
     */
    @Override
    protected TargetPanel<ScriptProbe> createSelectionDialog() {
        return new ScriptProbeTargetPanel(getFrame());
    }

    /**
     * Constructs a new {@link ScriptProbeEditorDialog}
     * @return a new editor dialog
     */
    @Override
    protected AbstractEditorDialog<ScriptProbe> createEditorDialog() {
        return new ScriptProbeEditorDialog(getFrame());
    }

    /**
     * Returns the list of existing script probes.
     * @return the list of probes
     */
    @Override
    protected List<ScriptProbe> getItems() {
        // This returns the session list itself, which is why addProbe can append to it.
        return getFrame().getSessionConf().getProbeSettings().getEntries();
    }

    /**
     * Adds a probe to the session list of script probes.
     * @param item the probe to add
     */
    protected void addProbe(ScriptProbe item) {
        getItems().add(item);
    }

    /**
     * @param descriptor a selected method
     */
    protected ScriptEntryPoint createEntryPoint(MethodDescriptor2 descriptor) {
        return new ScriptEntryPoint(descriptor);
    }

    /**
     * Selects the new entry point in the editor dialog.
     */
    protected void addProbeEntry(ScriptEntryPoint item) {
        super.onEntryAdded(item);

        // The cast holds because createEditorDialog always returns a ScriptProbeEditorDialog.
        ScriptProbeEditorDialog dialog = (ScriptProbeEditorDialog)getEditorDialog();
        // Selects the newly added entry point in the editor.
        dialog.setSelectedProbeSet(item);
    }

    @Override
    protected void onEntryAdded(MethodSpec methodSpec) {
        // The cast holds because createMethodSpec always produces a ScriptEntryPoint.
        addProbeEntry((ScriptEntryPoint) methodSpec);
    }

    /**
     * @param descriptor a selected method
     */
    @Override
    protected MethodSpec createMethodSpec(MethodDescriptor2 descriptor) {
        return createEntryPoint(descriptor);
    }

    @Override
    @SuppressWarnings("rawtypes")
    protected List getItemMethods(AbstractPathSettings item) {
        // Returns the probe's own entry list, so appended entry points are stored in the probe.
        return getProbeList((ScriptProbe) item);
    }

    @Override
    protected AbstractPathSettings createNewItem() {
        return createProbe();
    }

    @Override
    protected void applyResult(AbstractPathSettings item) {
        addProbe((ScriptProbe)item);
    }

}
