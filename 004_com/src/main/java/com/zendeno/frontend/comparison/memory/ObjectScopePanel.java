/*
 * Wizard page that lets the user pick an ObjectScope through one radio button per enum value, and
 * passes that choice on to parameters, console options and the owning ObjectsComparison step. The
 * heap-snapshot button is moved off and disabled whenever the wizard compares points in time. That
 * rule is applied on refreshState and each time the page's completion is checked, the latter moved
 * onto the event thread. updateFromSnapshots switches to the heap-snapshot scope when either
 * chosen snapshot file is detected as HPROF. validatePage tells the step whether only the first
 * snapshot is needed, and then runs the usual validation.
 */
package com.zendeno.frontend.comparison.memory;

import com.welneria.framework.gui.EnumButtonGroup;
import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.MultiLineLabel;
import com.welneria.framework.wizard.WizardContext;
import com.welneria.framework.wizard.WizardPage;
import com.zendeno.backend.memory.scope.ObjectScope;
import com.zendeno.cli.CliOption;
import com.zendeno.core.config.SnapshotFormat;
import com.zendeno.backend.console.ConsoleInput;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.comparison.Snapshot;
import com.zendeno.frontend.comparison.view.ParameterWriter;
import com.zendeno.frontend.comparison.ComparisonPage;
import com.zendeno.frontend.comparison.DualSnapshotPage;
import com.zendeno.frontend.comparison.SnapshotComparison;
import com.zendeno.frontend.comparison.WizardStep;
import com.zendeno.frontend.display.base.ExportView;

import java.util.List;
import java.util.Properties;

import javax.swing.JPanel;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

public class ObjectScopePanel extends ComparisonPage {
    /**
     * Serves both as the written parameter name and as the property read by loadProperties, so
     * console input and saved parameters use one key.
     */
    public static final String OBJECTS_PARAM = "objects";
    /**
     * Fully qualified class name, handed to the ComparisonPage constructor as this page's name.
     */
    private static final String CLASS_NAME = ObjectScopePanel.class.getName();
    private static final String OBJECTS_NAME = "objects";

    /**
     * Created in initComponents with one button for every ObjectScope value.
     */
    private EnumButtonGroup<ObjectScope> scopeGroup;

    public ObjectScopePanel(WizardStep wizard) {
        super(wizard, CLASS_NAME);
        initPage();
    }

    @Override
    public String getTitle() {
        return FrontendMessages.getMessage("recording.type.index.label");
    }

    public ObjectScope getObjectScope() {
        return scopeGroup.getSelected();
    }

    public void addParameters(ParameterWriter parameterWriter) {
        parameterWriter.addParameter(OBJECTS_PARAM, FrontendMessages.getMessage("objects.parameter.label"),
                scopeGroup.getSelected());
    }

    public boolean loadProperties(Properties properties, ConsoleInput console) {
        // If no scope matches the property value, the value is printed to standard error and false
        // is returned, with the current selection kept.
        String scopeName = properties.getProperty(OBJECTS_PARAM, null);
        ObjectScope objectScope = ObjectScope.forName(scopeName);
        if (objectScope == null) {
            System.err.println("Could not find object scope with name \"" + scopeName + "\"");
            return false;
        }
        scopeGroup.setSelected(objectScope);
        return true;
    }

    public void addConsoleOptions(List<CliOption> consoleOptions) {
        consoleOptions.add(new CliOption(OBJECTS_PARAM, ExportView.joinWithPipes(ObjectScope.values()),
                FrontendMessages.getMessage("compare.objects.help.console")));
    }

    /**
     * Before validating, puts the step into first-only mode when the wizard is not comparing
     * points in time and recorded objects are selected. For example, point-in-time off with
     * RECORDED_OBJECTS gives true, while ALL_OBJECTS, or point-in-time on, gives false. The cast
     * assumes that the page belongs to an ObjectsComparison step.
     */
    @Override
    public boolean validatePage() {
        ((ObjectsComparison) getStep()).setFirstOnly(!getWizard().isComparePointInTime()
                && scopeGroup.isSelected(ObjectScope.RECORDED_OBJECTS));
        return super.validatePage();
    }

    /**
     * Applies the heap-snapshot rule before the superclass refresh, so the refreshed state already
     * reflects it.
     */
    @Override
    public void refreshState() {
        updateHeapSnapshotScope();
        super.refreshState();
    }

    @Override
    protected WizardPage createWizardPage() {
        // Completion is always reported as true; the check serves as a hook to re-apply the
        // heap-snapshot rule, handed to runOnEdt because that rule changes Swing buttons.
        return new WizardPage(getName()) {
            @Override
            public boolean checkCompleted(WizardContext context) {
                SwingUtils.runOnEdt(ObjectScopePanel.this::updateHeapSnapshotScope);
                return true;
            }
        };
    }

    private void updateHeapSnapshotScope() {
        boolean isComparePointInTime = getWizard().isComparePointInTime();

        // The selection is moved off HEAP_SNAPSHOT before the button is disabled, so a disabled
        // option does not stay selected; the fallback is RECORDED_OBJECTS.
        if (isComparePointInTime && scopeGroup.getSelected() == ObjectScope.HEAP_SNAPSHOT) {
            scopeGroup.setSelected(ObjectScope.RECORDED_OBJECTS);
        }
        // The button is enabled again as soon as point-in-time comparison is off, without
        // restoring the earlier selection.
        scopeGroup.setEnabled(ObjectScope.HEAP_SNAPSHOT, !isComparePointInTime);
    }

    @Override
    protected void initComponents() {
        super.initComponents();
        scopeGroup = new EnumButtonGroup<>(ObjectScope.values());
    }

    @Override
    public void updateFromSnapshots() {
        super.updateFromSnapshots();

        // If one of the snapshots is HPROF, select the heap snapshot scope.
        DualSnapshotPage dualSnapshotPage = ((SnapshotComparison) getWizard().getSnapshotStep()).getDualPage();
        // A null snapshot counts as not HPROF, so an unchosen side does not stop detection on the
        // other side. The selection is only forced, never cleared, so non-HPROF snapshots keep the
        // user's choice.
        if (isHprof(dualSnapshotPage.getFirstSnapshot()) || isHprof(dualSnapshotPage.getSecondSnapshot())) {
            scopeGroup.setSelected(ObjectScope.HEAP_SNAPSHOT);
        }
    }

    private boolean isHprof(Snapshot snapshot) {
        if (snapshot == null) {
            return false;
        }

        // The format is detected from the snapshot's file on every call; nothing is cached.
        return SnapshotFormat.detect(snapshot.getFile()) == SnapshotFormat.HPROF;
    }

    @Override
    public JPanel createPanel() {
        // The row constraints give three pairs of rows, each a button and its description, with
        // unrelated gaps between the pairs, matching the three addScopeOption calls below.
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]",
                "[][]unrel[][]unrel[][]"));
        addScopeOption(
                scopeGroup.getButton(ObjectScope.ALL_OBJECTS),
                FrontendMessages.getText("object.scope.all.objects",
                        "Compares all allocated objects regardless of what objects were recorded."), panel
        );
        addScopeOption(
                scopeGroup.getButton(ObjectScope.RECORDED_OBJECTS),
                FrontendMessages.getText("object.scope.recorded.objects",
                        "Compares all recorded objects. This option only produces meaningful results if " +
                                "allocation call stack recording was switched at some point on in both snapshots."), panel
        );
        addScopeOption(
                scopeGroup.getButton(ObjectScope.HEAP_SNAPSHOT),
                FrontendMessages.getText("object.scope.heap.snapshot",
                        "Compares objects that are shown in the heap walker. A heap snapshot must have been " +
                                "taken at some point. This is the only option for comparing HPROF heap dumps."), panel
        );
        return panel;
    }

    private void addScopeOption(JRadioButton button, String tooltip, JPanel panel) {
        panel.add(button);
        // The description label is tied to its radio button through createDependentComponent and
        // indented by the inherited indent value.
        panel.add(GuiUtils.createDependentComponent(new MultiLineLabel(tooltip), button),
                "growx, gapleft " + indent);
    }

    @Override
    protected String getChooseLabel() {
        return FrontendMessages.getMessage("choose.object.recording.type.label");
    }
}
