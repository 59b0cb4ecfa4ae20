/*
 * Wizard step for memory comparisons that offers a radio group of object scopes: all objects,
 * recorded objects or heap snapshot. It passes the choice to the comparison parameters, the
 * command line options and saved properties. When the wizard's current comparison is incremental,
 * the heap snapshot scope is kept unavailable; this is synced on activation and by the page's
 * change listener. On activation the page also preselects the heap snapshot scope if either
 * snapshot of the pair is an HPROF file.
 */
package com.zendeno.frontend.comparison.memory;

import com.welneria.framework.gui.EnumRadioButtonGroup;
import com.welneria.framework.gui.MessageLabel;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.wizard.NamedAction;
import com.welneria.framework.wizard.PhasedDialog;
import com.zendeno.cli.CliOption;
import com.zendeno.core.base.AgentType;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.snapshots.SnapshotFile;
import com.zendeno.frontend.snapshots.SnapshotMessages;
import com.zendeno.frontend.comparison.ComparisonController;
import com.zendeno.frontend.comparison.ComparisonStep;
import com.zendeno.frontend.comparison.MemoryComparison;
import com.zendeno.frontend.snapshots.comparison.SnapshotPair;
import com.zendeno.frontend.snapshots.comparison.ComparisonData;
import com.zendeno.frontend.d.display.BasePanel;
import com.zendeno.views.options.ObjectScope;
import com.zendeno.settings3.ExportFormat;

import java.util.List;
import java.util.Properties;

import javax.swing.JPanel;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

/**
 * A page that let's the user chose which type of objects to compare.
 */
public class ObjectScopePage extends ComparisonStep {
    /**
     * Key for the selected scope in the comparison data. The property and command line key
     * objectsOptionKey has the same text but is a separate constant.
     */
    public static final String objectsParameterKey = "objects";

    private static final String pageId = ObjectScopePage.class.getName();
    private static final String objectsOptionKey = "objects";

    /**
     * Radio button group over every ObjectScope value, created in initialize.
     */
    private EnumRadioButtonGroup<ObjectScope> objectScopeCombo;

    public ObjectScopePage(ComparisonController owner) {
        super(owner, pageId);
        buildUi();
    }

    @Override
    protected String getTitle() {
        return SnapshotMessages.getString("choose.object.recording.type.label");
    }

    @Override
    public String getStepTitle() {
        return SnapshotMessages.getString("recording.type.index.label");
    }

    public ObjectScope getSelectedScope() {
        return objectScopeCombo.getSelected();
    }

    public void addParameters(ComparisonData data) {
        data.addEntry(objectsParameterKey, FrontendMessages.getMessage("objects.parameter.label"), objectScopeCombo.getSelected());
    }

    public boolean loadFromProperties(Properties p, ExportFormat exportFormat) {
        String objName = p.getProperty(objectsOptionKey, null);
        ObjectScope scope = ObjectScope.fromKey(objName);
        if (scope == null) {
            System.err.println("Could not find object scope with name \"" + objName + "\"");
            return false;
        }
        objectScopeCombo.select(scope);
        return true;
    }

    public void addConsoleOptions(List<CliOption> list) {
        list.add(new CliOption(objectsOptionKey, BasePanel.joinValues(ObjectScope.values()),
                SnapshotMessages.getString("compare.objects.help.console")));
    }

    @Override
    public boolean updateOptionsState() {
        // Casts the owning comparison to ObjectsComparison, so this page works only inside that
        // comparison type.
        ObjectsComparison comparison = (ObjectsComparison) getComparison();
        // Extra options are enabled only for recorded objects in a non-incremental comparison. For
        // example, choosing heap snapshot, or an incremental wizard state, turns them off.
        comparison.setOptionsEnabled(!getWizard().isCurrentIncremental()
                && objectScopeCombo.isSelected(ObjectScope.RECORDED_OBJECTS));
        return super.updateOptionsState();
    }

    @Override
    public void onActivated() {
        syncHeapSnapshotScope();
        super.onActivated();
    }

    @Override
    protected NamedAction createChangeListener() {
        return new NamedAction(getName()) {
            @Override
            public boolean perform(PhasedDialog dialog) {
                // The sync runs through runAndWait, so the radio group changes on the UI thread
                // and the action returns only after the change is done.
                SwingLafUtils.runAndWait(() -> syncHeapSnapshotScope());
                return true;
            }
        };
    }

    private void syncHeapSnapshotScope() {
        // In an incremental comparison, a heap snapshot selection is moved to recorded objects
        // before that button is disabled, so a disabled scope is never left selected.
        boolean incremental = getWizard().isCurrentIncremental();
        if (incremental && objectScopeCombo.getSelected() == ObjectScope.HEAP_SNAPSHOT) {
            objectScopeCombo.select(ObjectScope.RECORDED_OBJECTS);
        }
        // Heap snapshot is enabled again once the comparison is not incremental, but an earlier
        // fallback to recorded objects stays selected.
        objectScopeCombo.setEnabled(ObjectScope.HEAP_SNAPSHOT, !incremental);
    }

    @Override
    protected void initialize() {
        super.initialize();
        objectScopeCombo = new EnumRadioButtonGroup<>(ObjectScope.values());
    }

    @Override
    public void onActivate() {
        super.onActivate();
        // Expects the wizard's layered pane to be a MemoryComparison, which supplies the snapshot
        // pair.
        MemoryComparison memoryComparison = (MemoryComparison) getWizard().findLayeredPane();
        SnapshotPair pair = memoryComparison.getSnapshotPair();
        // It is enough for either snapshot to be HPROF to preselect heap snapshot; a missing
        // snapshot counts as not HPROF.
        if (isHprof(pair.getFirstSnapshot()) || isHprof(pair.getSecondSnapshot())) {
            objectScopeCombo.select(ObjectScope.HEAP_SNAPSHOT);
        }
    }

    private boolean isHprof(SnapshotFile f) {
        // A null snapshot file returns false without calling getFile.
        return f == null ? false : AgentType.fromFile(f.getFile()) == AgentType.HPROF;
    }

    @Override
    public JPanel createPanel() {
        // Six rows: each scope has a button row and a description row, with an unrelated gap
        // between the three pairs.
        JPanel p = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[][]unrel[][]unrel[][]"));
        addScopeOption(objectScopeCombo.getButton(ObjectScope.ALL_OBJECTS),
                SnapshotMessages.getText("object.scope.all.objects",
                        "Compares all allocated objects regardless of what objects were recorded."), p);
        addScopeOption(objectScopeCombo.getButton(ObjectScope.RECORDED_OBJECTS),
                SnapshotMessages.getText("object.scope.recorded.objects",
                        "Compares all recorded objects. This option only produces meaningful results if allocation "
                                + "call stack recording was switched at some point on in both snapshots."),
                p);
        addScopeOption(objectScopeCombo.getButton(ObjectScope.HEAP_SNAPSHOT),
                SnapshotMessages.getText("object.scope.heap.snapshot",
                        "Compares objects that are shown in the heap walker. A heap snapshot must have "
                                + "been taken at some point. This is the only option for comparing HPROF or "
                                + "PHD heap dumps."),
                p);
        return p;
    }

    private void addScopeOption(JRadioButton option, String message, JPanel p) {
        p.add(option);
        // The description is bound to the button's enabled state, so disabling heap snapshot also
        // dims its text. It is indented by gapSize.
        p.add(SwingLafUtils.bindEnabled(new MessageLabel(message), option), "growx, gapleft " + gapSize);
    }
}
