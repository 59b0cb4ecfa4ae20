/*
 * Provides the wizard page where the user picks which objects the objects comparison counts: all
 * objects, recorded objects or the heap snapshot. The choice is held in a radio group built in
 * initComponents. It feeds the comparison info under OBJECT_SCOPE_KEY and is read from the
 * "objects" command line property. On apply, it turns liveness on only for recorded objects
 * through ObjectsComparison.setGapEnabled. refresh forces the heap snapshot choice when either
 * chosen snapshot file lacks the ZendeNo extension.
 */
package com.zendeno.frontend.memorycomparison;

import com.sylanex.ui.widgets.RadioGroup;
import com.sylanex.ui.widgets.TextLabel;
import com.zendeno.chart.options.ObjectSource;
import com.zendeno.frontend.SnapshotFormat;
import com.zendeno.frontend.views.common.ExportContext;
import com.zendeno.cli.CliOption;
import com.zendeno.frontend.export.SelectionView;
import com.zendeno.frontend.comparison.SnapshotFile;
import com.zendeno.frontend.f.comparison.ComparisonEntry;
import com.zendeno.frontend.comparison.ui.ComparisonInfo;
import com.zendeno.frontend.comparison.wizard.Comparison;
import com.zendeno.frontend.comparison.wizard.ComparisonPage;
import com.zendeno.frontend.comparison.wizard.MemoryOptions;
import com.zendeno.frontend.comparison.wizard.SnapshotFiles;

import java.util.List;
import java.util.Properties;

import javax.swing.JPanel;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

public class ObjectScopeSelector extends ComparisonPage {

    public static final String OBJECT_SCOPE_KEY = "objectScope";

    private static final String CLASS_NAME = ObjectScopeSelector.class.getName();
    /**
     * Used both as the property key in applyProperties and as the option name in addColumns, so
     * the two stay in step.
     */
    private static final String OBJECTS_KEY = "objects";

    private RadioGroup<ObjectSource> scopeSelector;

    public ObjectScopeSelector(Comparison parent) {
        super(parent, CLASS_NAME);
        init();
    }

    @Override
    public String getLabel() {
        return "Recording type";
    }

    /**
     * ObjectsComparison compares this value to HEAP_SNAPSHOT to decide whether a heap snapshot is
     * needed.
     */
    public ObjectSource getScope() {
        return scopeSelector.getSelected();
    }

    public void addParameters(ComparisonInfo comparisonInfo) {
        comparisonInfo.getEntries().put(OBJECT_SCOPE_KEY, new ComparisonEntry("Objects", scopeSelector.getSelected()));
    }

    public boolean applyProperties(Properties properties, ExportContext.ExportSettings exportSettings) {
        // Whenever ObjectSource.fromKey yields null for the name, the apply fails with a message
        // on standard error and the radio selection stays as it was.
        String objectsName = properties.getProperty(OBJECTS_KEY, null);
        ObjectSource objectType = ObjectSource.fromKey(objectsName);
        if (objectType == null) {
            System.err.println("Cound not find object scope with name \"" + objectsName + "\"");
            return false;
        }

        scopeSelector.setSelected(objectType);

        return true;
    }

    public void addColumns(List<CliOption> options) {
        // The option values come from all ObjectSource constants, the same set the radio group
        // offers.
        options.add(
            new CliOption(
                    OBJECTS_KEY,
                    SelectionView.optionsOf(ObjectSource.values()),
                    "Compare all objects (JVMTI only) or recorded objects, or objects in the heap walker. The default is all objects for .jps files and heapwalker for HPROF files."));
    }

    @Override
    public boolean apply() {
        // Precondition: the parent comparison must be an ObjectsComparison, as
        // ObjectsComparison.createPages ensures; any other parent makes this cast throw
        // ClassCastException.
        ObjectsComparison comparison = (ObjectsComparison) getComparison();
        // Liveness is enabled exactly when recorded objects are selected. For either other scope,
        // the allocation page is disabled and reset to its first item before the base apply runs.
        comparison.setGapEnabled(scopeSelector.isSelected(ObjectSource.RECORDED_OBJECTS));
        return super.apply();
    }

    @Override
    protected void initComponents() {
        super.initComponents();
        scopeSelector = new RadioGroup<ObjectSource>(ObjectSource.values());
    }

    @Override
    public void refresh() {
        super.refresh();

        // Reads the two chosen snapshot files from the wizard's current comparison, cast to
        // MemoryOptions.
        SnapshotFiles files = ((MemoryOptions) getWizard().getComparison()).getFiles();

        // If either snapshot lacks the ZendeNo extension, only the heap snapshot scope applies,
        // so it is forced on.
        if (isNotZendeNoFile(files.getFirstFile()) || isNotZendeNoFile(files.getSecondFile())) {
            // Example: if one file ends in the ZendeNo extension and the other does not, the heap
            // snapshot button is selected. If both end in it, the user's choice is kept.
            scopeSelector.setSelected(ObjectSource.HEAP_SNAPSHOT);
        }

    }

    private boolean isNotZendeNoFile(SnapshotFile file) {
        // A file not yet chosen counts as matching, so it never forces the heap snapshot scope on
        // its own.
        if (file == null) {
            return false;
        }
        // The path is lower-cased before the suffix test, so a match needs the extension string
        // itself in lower case.
        return !file.getFile().getPath().toLowerCase().endsWith(SnapshotFormat.ZENDENO.getExtension());
    }

    @Override
    public JPanel createPanel() {
        // Uses one growing column; each button and its text fill two rows, and the row constraints
        // put an unrelated gap between the pairs.
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[][]unrel[][]unrel[][]"));

        addScopeOption(scopeSelector.getButton(ObjectSource.ALL_OBJECTS),
                "Compares all allocated objects regardless of what objects were recorded. This option only works if both " +
                "snapshots were recorded with JVMTI (Java >= 1.5).",
                panel);
        addScopeOption(scopeSelector.getButton(ObjectSource.RECORDED_OBJECTS),
                "Compares all recorded objects. This option only produces meaningful results if allocation recording was " +
            "switched at some point on in both snapshots.",
            panel);
        addScopeOption(scopeSelector.getButton(ObjectSource.HEAP_SNAPSHOT),
                "Compares objects that are shown in the heap walker. A heap snapshot must have been taken at some point. " +
            "This is the only option for comparing HPROF heap dumps.",
            panel);

        return panel;
    }

    private void addScopeOption(JRadioButton button, String descriptionText, JPanel panel) {
        panel.add(button);
        // The description lands on the row below its button, indented by the inherited GAP.
        panel.add(new TextLabel(descriptionText), "growx, gapleft " + GAP);
    }

    @Override
    protected String getHelpText() {
        return "Choose the recording type of the objects";
    }

}
