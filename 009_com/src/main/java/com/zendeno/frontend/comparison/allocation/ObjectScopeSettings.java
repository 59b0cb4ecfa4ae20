/*
 * Implements the wizard step where the user chooses which objects a comparison covers: recorded
 * objects, a heap snapshot, or all objects. The all-objects scope has a sub-choice of dump, such
 * as first, last or a named label. The choices flow out as command parameters and command-line
 * options and flow in from loaded properties. The owning comparison fills the label list through
 * setLabels. Listeners keep the dump buttons and label combo enabled only for the all-objects
 * scope, and the validator rejects a label choice with no label picked. Live sessions disable the
 * heap-snapshot scope, and HPROF snapshot files select it.
 */
package com.zendeno.frontend.comparison.allocation;

import com.welneria.framework.gui.DialogOption;
import com.welneria.framework.gui.EdtRunner;
import com.welneria.framework.gui.EnumRadioGroup;
import com.welneria.framework.gui.TextLabel;
import com.welneria.framework.gui.WrappingLabel;
import com.welneria.framework.validation.ValidationContext;
import com.welneria.framework.validation.Validator;
import com.zendeno.cli.CliOption;
import com.zendeno.config.comparison.ComparisonConfig;
import com.zendeno.config.option.ObjectScope;
import com.zendeno.core.source.FileFormat;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.Resources;
import com.zendeno.frontend.comparison.ComparisonItem;
import com.zendeno.frontend.snapshots.SnapshotMessages;
import com.zendeno.frontend.comparison.view.CommandParameters;
import com.zendeno.frontend.comparison.ComparisonBase;
import com.zendeno.frontend.comparison.ComparisonCategory;
import com.zendeno.frontend.comparison.ComparisonStep;
import com.zendeno.frontend.comparison.wizard.ItemPair;
import com.zendeno.frontend.stacktrace.ExportableView;

import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

import javax.swing.JPanel;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

/**
 * The GUI step that asks the user to choose the data source of the objects
 * that should be compared.
 */
public class ObjectScopeSettings extends ComparisonStep {

    /**
     * Names under which the scope, dump selection and label are added to the command parameters.
     */
    public  static final String   OBJECTS_PARAM                  = "objects";
    public  static final String   ALL_OBJECTS_DUMP_SELECTION     = "allObjectsDumpSelection";
    public  static final String   ALL_OBJECTS_DUMP_LABEL         = "allObjectsDumpLabel";

    /**
     * The class name doubles as the step name handed to the parent.
     */
    private static final String   settingsName                   = ObjectScopeSettings.class.getName();
    /**
     * Keys read from properties and also used as the command-line option names, so the two stay in
     * sync.
     */
    private static final String OBJECTS_KEY = "objects";
    private static final String DUMP_SELECTION_KEY = "dumpselection";
    private static final String LABEL_KEY = "label";

    private EnumRadioGroup<ObjectScope> objectScopeSelector;
    private EnumRadioGroup<AllObjectsValueType> dumpSelector;
    private SelectOneComboBox labelSelector;

    /**
     * True only after setLabels received a non-null collection. It decides whether picking the
     * label dump first asks for an analysis of all snapshots.
     */
    private boolean labelsAnalyzed;
    /**
     * The last accepted dump button, kept so a cancelled analysis prompt can put the selection
     * back.
     */
    private JRadioButton dumpRadio;

    public ObjectScopeSettings(ComparisonCategory category) {
        super(category, settingsName);
        init();
    }

    @Override
    public String getTypeName() {
        return SnapshotMessages.getString("recording.type.index.label");
    }

    public ObjectScope getObjectScope() {
        return objectScopeSelector.getSelected();
    }

    /**
     * Parameters nest with the choices. For example, ALL_OBJECTS with LAST adds the scope and dump
     * selection, LABEL adds the label too, and any other scope adds only the scope.
     */
    public void addParameters(CommandParameters parameters) {
        parameters.addParameter(OBJECTS_PARAM, FrontendMessages.getMessage("objects.parameter.label"), objectScopeSelector.getSelected());

        if (objectScopeSelector.isSelected(ObjectScope.ALL_OBJECTS)) {
            parameters.addParameter(ALL_OBJECTS_DUMP_SELECTION,
                    FrontendMessages.getMessage("all.objects.dump.selection.parameter.label"),
                    dumpSelector.getSelected());
            if (dumpSelector.isSelected(AllObjectsValueType.LABEL)) {
                parameters.addParameter(ALL_OBJECTS_DUMP_LABEL,
                        FrontendMessages.getMessage("all.objects.dump.label.parameter.label"),
                        labelSelector.getSelectedValue());
            }
        }
    }

    /**
     * Every load needs a valid objects key and a valid dumpselection key, even when the scope is
     * not ALL_OBJECTS. Any missing or unknown value prints a message and returns false.
     */
    public boolean loadProperties(Properties properties, ComparisonConfig config) {
        final String objectsName = properties.getProperty(OBJECTS_KEY, null);
        final ObjectScope objectScope = ObjectScope.fromKey(objectsName);
        if (objectScope == null) {
            System.err.println("Could not find object scope with name \"" + objectsName + "\"");
            return false;
        }
        objectScopeSelector.setSelected(objectScope);

        final String dumpSelectionName = properties.getProperty(DUMP_SELECTION_KEY, null);
        final AllObjectsValueType dumpSelection = AllObjectsValueType.fromKey(dumpSelectionName);
        if (dumpSelection == null) {
            System.err.println("Could not find dump selection type with name \"" + dumpSelectionName + "\"");
            return false;
        }
        // Only the label dump selection needs the extra label property. Other selections ignore
        // it.
        if (dumpSelection == AllObjectsValueType.LABEL) {
            final String label = properties.getProperty(LABEL_KEY, null);
            if (label == null) {
                System.err.println("The 'label' option must be specified for this dump selection type.");
                return false;
            }
            // The combo is filled with just the loaded label, so it can be selected without first
            // analyzing the snapshots.
            List<String> items = new ArrayList<>();
            items.add(label);
            labelSelector.setItems(items);
            labelSelector.setSelectedItem(label);
        }
        dumpSelector.setSelected(dumpSelection);

        dumpSelector.setSelected(dumpSelection);

        return true;
    }

    public void addCommandOptions(List<CliOption> options) {
        options.add(new CliOption(OBJECTS_KEY, ExportableView.formatValues(ObjectScope.values()),
                SnapshotMessages.getString("compare.objects.help.console.2")));
        options.add(new CliOption(DUMP_SELECTION_KEY, ExportableView.formatValues(AllObjectsValueType.values()),
                SnapshotMessages.getString("all.objects.dump.selection.help.console")));
        // The label option has no value list. Its help text is built from the dumpselection key
        // and the LABEL key, pointing to the setting that requires it.
        options.add(new CliOption(LABEL_KEY,
                SnapshotMessages.getString("label.name.console", DUMP_SELECTION_KEY, AllObjectsValueType.LABEL.getKey())));
    }

    public void setLabels(Collection<String> labels) {
        // Null clears the combo and marks labels as not analyzed, so the next label choice prompts
        // for analysis again. An empty collection instead counts as analyzed with nothing to pick.
        if (labels == null) {
            labelSelector.resetItems();
            labelsAnalyzed = false;
        } else {
            labelSelector.setItems(labels);
            labelsAnalyzed = true;
        }
    }

    @Override
    public boolean validateSettings() {
        // Assumes this step belongs to an ObjectsComparison. Any other category fails with a
        // ClassCastException.
        final ObjectsComparison comparison = (ObjectsComparison) getCategory();
        // Recorded-only is true only for recorded objects outside a live session. For example, a
        // live session with RECORDED_OBJECTS gives false.
        comparison.setRecordedOnly(!getWizardContext().isLiveSession() && objectScopeSelector.isSelected(ObjectScope.RECORDED_OBJECTS));
        return super.validateSettings();
    }

    @Override
    public void prepareRun() {
        // The heap-snapshot scope is corrected before the parent prepares the run, so the run
        // never starts from a scope that is disabled.
        updateHeapSnapshotFlag();
        super.prepareRun();
    }

    @Override
    protected Validator createValidator() {
        return new Validator(getName()) {
            @Override
            public boolean validate(final ValidationContext context) {
                // The heap-snapshot update is handed to EdtRunner.runOnEdt, which runs it before
                // the label check.
                EdtRunner.runOnEdt(ObjectScopeSettings.this::updateHeapSnapshotFlag);

                // Fails only for the combination all objects plus label dump with no label chosen,
                // and moves focus to the label combo.
                if (objectScopeSelector.isSelected(ObjectScope.ALL_OBJECTS)
                    && dumpSelector.isSelected(AllObjectsValueType.LABEL)
                    && labelSelector.getSelectedValue() == null) {
                    setErrorMessage(SnapshotMessages.getString("select.label.alert"));
                    setFocusComponent(labelSelector);
                    return false;
                }

                return true;
            }
        };
    }

    /** Disables the heap snapshot option if the current session is a live session. */
    private void updateHeapSnapshotFlag() {
        final boolean live = getWizardContext().isLiveSession();
        // The selection is moved off HEAP_SNAPSHOT before that button is disabled, so a live
        // session never keeps a disabled scope selected.
        if (live && objectScopeSelector.getSelected() == ObjectScope.HEAP_SNAPSHOT) {
            objectScopeSelector.setSelected(ObjectScope.RECORDED_OBJECTS);
        }
        objectScopeSelector.setEnabled(ObjectScope.HEAP_SNAPSHOT, !live);
    }

    @Override
    protected void initComponents() {
        super.initComponents();
        objectScopeSelector = new EnumRadioGroup<ObjectScope>(ObjectScope.values());
        dumpSelector = new EnumRadioGroup<AllObjectsValueType>(AllObjectsValueType.values());
        // Seeds the remembered button with the group's initial selection.
        dumpRadio = dumpSelector.getSelectedButton();
        labelSelector = new SelectOneComboBox();
    }

    @Override
    protected void refreshState() {
        super.refreshState();
        updateAllObjectsState();
    }

    @Override
    protected void addListeners() {
        super.addListeners();
        objectScopeSelector.addActionListener((ActionListener) evt -> {
            updateAllObjectsState();
        });

        dumpSelector.addActionListener((ActionListener) evt -> {
            // Check if the labels are analyzed
            if (dumpSelector.getSelected() == AllObjectsValueType.LABEL && !labelsAnalyzed) {
                if (Resources.showConfirmDialog(this, title, SnapshotMessages.getText("analyze.all.snapshots.labels.message",
                    "All snapshots have to be analyzed to determine the suitable labels.\n\nDo you wish to proceed?"),
                    DialogOption.PROCEED, DialogOption.CANCEL, 3).isConfirmed())
                {
                    runWithAnalysis((Runnable)this::updateAllObjectsState);
                } else {
                    dumpRadio.setSelected(true);
                    return;
                }
            } else {
                updateAllObjectsState();
            }
            // Records the accepted choice for the next time a cancel has to undo a selection.
            dumpRadio = dumpSelector.getSelectedButton();
        });
    }

    private void updateAllObjectsState() {
        final boolean allObjects = objectScopeSelector.isSelected(ObjectScope.ALL_OBJECTS);
        // The dump buttons follow the scope, and the label combo additionally needs the label
        // dump, so both conditions must hold for it to be usable.
        dumpSelector.setGroupEnabled(allObjects);
        labelSelector.setEnabled(allObjects && dumpSelector.isSelected(AllObjectsValueType.LABEL));
    }

    @Override
    public void checkHeapSnapshot() {
        super.checkHeapSnapshot();
        final ItemPair pair = ((ComparisonBase)  getWizardContext().getComparison()).getSnapshotPair();
        // If either snapshot of the pair is an HPROF file, the heap-snapshot scope is selected for
        // the user.
        if (isHprofSnapshot(pair.getFirst()) || isHprofSnapshot(pair.getSecond())) {
            objectScopeSelector.setSelected(ObjectScope.HEAP_SNAPSHOT);
        }
    }

    private boolean isHprofSnapshot(ComparisonItem item) {
        // A missing item counts as not HPROF, so a half-filled pair still works.
        if (item == null) {
            return false;
        }

        // The format is detected from the file itself.
        FileFormat snapshotFormat = FileFormat.detect(item.getFile());
        return snapshotFormat == FileFormat.HPROF;
    }

    @Override
    public JPanel createPanel() {
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]"));
        panel.add(new WrappingLabel(SnapshotMessages.getText(
            "object.comparison.type.info", "Please select the data source for the class histograms that should be compared:\n")),
            "growx, wrap para");

        objectScopeSelector.setLabel("");
        objectScopeSelector.addTo(panel, ObjectScope.RECORDED_OBJECTS, "split 2");

        objectScopeSelector.addTo(panel, ObjectScope.HEAP_SNAPSHOT, "split 2");

        objectScopeSelector.addTo(panel, ObjectScope.ALL_OBJECTS, "split 2");
        // The dump buttons are indented beneath the all-objects button to show they belong to it.
        panel.add(dumpSelector.getButton(AllObjectsValueType.FIRST), "gapleft " + indent);
        panel.add(dumpSelector.getButton(AllObjectsValueType.LAST), "gapleft " + indent);
        panel.add(dumpSelector.getButton(AllObjectsValueType.LABEL), "gapleft " + indent);

        // The label combo starts a new row with no gap and sits at twice the indent, under the
        // label dump button.
        panel.add(labelSelector, "newline 0, growx, gapleft " + indent * 2);
        panel.add(EdtRunner.attachLabel(new TextLabel(SnapshotMessages.getString("comparison.labels.in.snapshots")), labelSelector),
                "growx, gapleft " + (indent * 2));

        return panel;
    }

    @Override
    protected String getChooseTypeLabel() {
        return SnapshotMessages.getString("choose.object.recording.type.label");
    }
}
