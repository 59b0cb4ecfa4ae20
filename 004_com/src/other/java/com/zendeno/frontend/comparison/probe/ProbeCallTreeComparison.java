/*
 * Probe comparison step that computes a differential call tree of two snapshots, registered under
 * the type name "ProbeCallTree". Its display name and description come from the message bundle,
 * with an English fallback for the description, and its parameters are shown through a
 * ProbeCallTreeView.
 */
package com.zendeno.frontend.comparison.probe;

import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.comparison.view.ParameterEditor;
import com.zendeno.frontend.comparison.view.ParameterWriter;
import com.zendeno.frontend.comparison.view.probe.ProbeCallTreeView;

public class ProbeCallTreeComparison extends ProbeComparison {
    /**
     * Type name returned by getTypeName to identify this step.
     */
    public static final String TYPE_NAME = "ProbeCallTree";

    public ProbeCallTreeComparison(ProbeComparisonWizard wizard) {
        super(wizard);
    }

    @Override
    public String getDisplayName() {
        return FrontendMessages.getMessage("probe.call.tree.comparison.label");
    }

    @Override
    public String getTypeName() {
        return TYPE_NAME;
    }

    @Override
    public String getDescription() {
        return FrontendMessages.getText("comparison.probe.calltree",
                "Calculates a differential probe call tree of two snapshots. Use this comparison to show " +
                        "a detailed analysis of of the performance changes between two runs.");
    }

    @Override
    protected ParameterEditor createView(ParameterWriter writer) {
        // The view is built from the given writer and the step's owner.
        return new ProbeCallTreeView(writer, getOwner());
    }

    @Override
    public boolean isDifferential() {
        return true;
    }
}
