/*
 * Memory comparison step that compares the counts of allocated or recorded objects between two
 * snapshots. Its page list is the superclass pages, followed by an ObjectScopePanel and then the
 * options page, which here is a NoLivenessOptions. The scope panel is created in addPages, so
 * addParameters, loadProperties, addConsoleOptions and usesHeapSnapshot all depend on addPages
 * having run first. Parameters, console options and property loading go to the superclass first
 * and then to the scope panel.
 */
package com.zendeno.frontend.comparison.memory;

import com.zendeno.backend.console.ConsoleInput;
import com.zendeno.backend.memory.scope.ObjectScope;
import com.zendeno.cli.CliOption;
import com.zendeno.core.config.SnapshotFeature;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.comparison.view.ParameterEditor;
import com.zendeno.frontend.comparison.view.ParameterWriter;
import com.zendeno.frontend.comparison.view.memory.MemoryParameterEditor;
import com.zendeno.frontend.comparison.ComparisonPage;

import java.util.EnumSet;
import java.util.List;
import java.util.Properties;

public class ObjectsComparison extends AbstractMemoryComparisonStep {
    public static final String TYPE_NAME = "Objects";
    /**
     * Assigned in addPages and null before then.
     */
    private ObjectScopePanel objectScope;

    public ObjectsComparison(MemoryComparisonWizard wizard) {
        super(wizard);
    }

    @Override
    protected ComparisonOptions createOptions() {
        return new NoLivenessOptions(this);
    }

    @Override
    public String getDisplayName() {
        return FrontendMessages.getMessage("objects.comparison.label");
    }

    @Override
    public String getTypeName() {
        return TYPE_NAME;
    }

    @Override
    public String getDescription() {
        return FrontendMessages.getText("comparison.objects",
                "Calculates a comparison of the numbers of all allocated or recorded objects between two snapshots. " +
                        "Use this comparison for an overview of the changes between two runs.");
    }

    @Override
    public boolean isPairwise() {
        return true;
    }

    @Override
    protected void addParameters(ParameterWriter parameterWriter) {
        super.addParameters(parameterWriter);
        objectScope.addParameters(parameterWriter);
    }

    @Override
    public boolean isProbeBased() {
        return false;
    }

    @Override
    protected void addPages(List<ComparisonPage> pages) {
        super.addPages(pages);
        objectScope = new ObjectScopePanel(this);
        pages.add(objectScope);
        // The object scope page is added before the options page, which fixes the order in which
        // the pages are shown.
        pages.add(getOptions());
    }

    @Override
    protected ParameterEditor createView(ParameterWriter writer) {
        return new MemoryParameterEditor(writer, getOwner());
    }

    @Override
    public int getFlags() {
        // Sets the lowest bit on top of the superclass flags; for example, a superclass value of 4
        // gives 5, and a value that already has that bit set is unchanged.
        return 1 | super.getFlags();
    }

    @Override
    public EnumSet<SnapshotFeature> getCapabilities() {
        return SnapshotFeature.getMemoryFeatures();
    }

    @Override
    public boolean loadProperties(Properties properties, ConsoleInput console) {
        // Short-circuit: the object scope is read only if the superclass load succeeded.
        return super.loadProperties(properties, console) && objectScope.loadProperties(properties, console);
    }

    @Override
    protected void addConsoleOptions(List<CliOption> options) {
        super.addConsoleOptions(options);
        objectScope.addConsoleOptions(options);
    }

    @Override
    protected boolean usesHeapSnapshot() {
        // Whether heap snapshot data is used follows directly from the scope the user picked on
        // the scope page.
        return objectScope.getObjectScope() == ObjectScope.HEAP_SNAPSHOT;
    }
}
