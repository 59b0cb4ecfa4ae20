/*
 * Wizard step for choosing between all allocations cumulated and allocations of a selected class
 * or package, with separate choosers for the first and second snapshot. Only the selected-class
 * radio enables the choosers, and naming a class switches to that radio. When a snapshot's class
 * registry arrives, applyModel swaps the chooser's model and remaps the old selection into the new
 * classes through mapSelection. Results are read as ClassFilter values, where cumulated mode
 * yields ClassFilter.ALL, and checkCompleted blocks the step while an enabled chooser in class
 * mode is empty.
 */
package com.zendeno.frontend.comparison.memory;

import com.welneria.framework.wizard.NamedAction;
import com.welneria.framework.wizard.PhasedDialog;
import com.zendeno.core.snapshot.ClassDescProvider;
import com.zendeno.core.snapshot.ClassDescRegistry;
import com.zendeno.core.response.tree.MethodGroupNode;
import com.zendeno.core.response.tree.SortableTreeNode;
import com.zendeno.core.calltree.request.ClassFilter;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.ClassOrArrayKey;
import com.zendeno.core.model.HeapObjectType;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.snapshots.SnapshotMessages;
import com.zendeno.frontend.comparison.ClassSelectionBase;
import com.zendeno.frontend.comparison.ComparisonController;
import com.zendeno.frontend.d.display.ClassChooser;
import com.zendeno.frontend.d.display.ValueEditor;

import java.awt.event.ActionEvent;
import java.util.Objects;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class ClassSelectionPanel extends ClassSelectionBase {
    /**
     * Selected when created; while it is on, both selection getters return ClassFilter.ALL
     * whatever the choosers hold.
     */
    private JRadioButton allCumulatedRadio;
    private JRadioButton selectedClassRadio;
    /**
     * Groups the two radios so only one of them can be on.
     */
    private ButtonGroup radioGroup;

    public ClassSelectionPanel(AllocationComparison comparison, boolean alwaysSelectClass) {
        super(comparison, alwaysSelectClass);
    }

    @Override
    protected String getTitle() {
        return SnapshotMessages.getString("comparison.classes.selection.title");
    }

    protected AllocationComparison getOwner() {
        // The cast relies on the controller being the AllocationComparison given to the
        // constructor.
        return (AllocationComparison)super.getController();
    }

    /**
     * selectFromString always returns true, so this applies the name to the first chooser and
     * returns true.
     */
    public boolean isClassSelected(String string) {
        return this.selectFromString(string, this.getFirstEditor()) && (this.usesSameSelection() || this.selectFromString(string, this.getFirstEditor()));
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        Object source = actionEvent.getSource();
        // Radio clicks only re-evaluate the selection state; every other event goes to the base
        // handler.
        if (source == this.allCumulatedRadio || source == this.selectedClassRadio) {
            this.onSelectionChanged();
            return;
        }
        super.actionPerformed(actionEvent);
    }

    public ClassFilter getFirstSelection() {
        // Cumulated mode ignores the chooser contents and reports all classes.
        if (this.allCumulatedRadio.isSelected()) {
            return ClassFilter.ALL;
        }
        return (ClassFilter)super.getFirstValue();
    }

    public ClassFilter getSecondSelection() {
        if (this.allCumulatedRadio.isSelected()) {
            return ClassFilter.ALL;
        }
        return (ClassFilter)super.getSecondValue();
    }

    @Override
    protected String getItemName() {
        return "class";
    }

    @Override
    protected String getDifferentItemLabel() {
        return SnapshotMessages.getString("different.class.radio");
    }

    @Override
    protected String getChooseItemLabel() {
        return SnapshotMessages.getString("choose.class.for.comparison.label");
    }

    @Override
    protected String getPreviousItemsNotFoundMessage() {
        return SnapshotMessages.getString("comparison.previous.classes.not.found");
    }

    @Override
    protected String getMustBeDifferentMessage() {
        return SnapshotMessages.getString("comparison.class.selection.must.be.different");
    }

    @Override
    protected String getNotFoundInSecondMessage() {
        return SnapshotMessages.getString("comparison.class.not.found.in.second.snapshot");
    }

    @Override
    protected String getSelectionLabel() {
        return SnapshotMessages.getString("comparison.class.selection.label");
    }

    @Override
    protected String getConsoleHelp() {
        return SnapshotMessages.getString("comparison.help.class.selection.console");
    }

    protected ClassFilter getSelectionValue() {
        // Maps the first selection, read with the first chooser's class model, into the classes of
        // the second chooser.
        return this.mapSelection(this.getFirstSelection(), this.getFirstField(), this.getSecondField());
    }

    protected ClassFilter getNullSelection() {
        // Used by getEmptyValue, so an empty selection is represented by null.
        return null;
    }

    @Override
    protected ValueEditor<ClassFilter> createEditor() {
        // Created with a null first argument; applyModel installs a class registry once a snapshot
        // supplies one.
        return new ClassChooser(null, true);
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        // Cumulated mode is the initial choice, so the getters return ClassFilter.ALL until class
        // mode is chosen.
        this.allCumulatedRadio = new JRadioButton(SnapshotMessages.getString("cumulated.allocations.radio"), true);
        this.allCumulatedRadio.setName("all");
        this.selectedClassRadio = new JRadioButton(SnapshotMessages.getString("selected.allocations.radio"), false);
        this.selectedClassRadio.setName("class");
        this.radioGroup = new ButtonGroup();
        this.radioGroup.add(this.allCumulatedRadio);
        this.radioGroup.add(this.selectedClassRadio);
    }

    @Override
    protected void attachListeners() {
        super.attachListeners();
        this.allCumulatedRadio.addActionListener(this);
        this.selectedClassRadio.addActionListener(this);
    }

    @Override
    protected String getRowConstraints() {
        return "[][]";
    }

    @Override
    protected void addOptionRows(JPanel jPanel) {
        super.addOptionRows(jPanel);
        // Each radio is added with spanx, so it spans the columns of its row.
        jPanel.add(this.allCumulatedRadio, "spanx");
        jPanel.add(this.selectedClassRadio, "spanx");
    }

    @Override
    protected int getEditorMode() {
        // The first and second snapshot each get their own chooser.
        return MODE_SEPARATE_EDITORS;
    }

    @Override
    protected void onSelectionChanged() {
        // The choosers are enabled only in class mode, and the base handling runs only then, so
        // cumulated mode skips it.
        boolean bl = this.selectedClassRadio.isSelected();
        this.setEditorsEnabled(bl);
        if (bl) {
            super.onSelectionChanged();
        }
    }

    @Override
    protected void selectSelectedClass() {
        // The radio is set before re-evaluating, so the choosers end up enabled.
        this.selectedClassRadio.setSelected(true);
        this.onSelectionChanged();
    }

    @Override
    public boolean hasSelection() {
        // Cumulated mode counts as a selection on its own, without consulting the choosers.
        return this.allCumulatedRadio.isSelected() || super.hasSelection();
    }

    protected ClassFilter applyModel(ClassDescRegistry classDescRegistry, ValueEditor<ClassFilter> valueEditor) {
        // Example: if a class was chosen under the old registry, mapSelection looks up its name in
        // the new registry and reselects it; if the name is not a class group there, the chooser
        // is cleared and null results.
        ClassChooser classChooser = (ClassChooser)valueEditor;
        ClassFilter classFilter = classChooser.getSelection();
        // The old model is kept so the old selection can still be resolved by name after setModel
        // replaces it.
        ClassDescProvider classDescProvider = null;
        if (classChooser.getModel() != null) {
            classDescProvider = classChooser.getModel();
        }
        classChooser.setModel(classDescRegistry, true);
        ClassFilter classFilter2 = this.mapSelection(classFilter, classDescProvider, classChooser);
        // A disabled chooser, as in cumulated mode, contributes no selection even when the mapping
        // succeeded.
        return valueEditor.getEditorComponent().isEnabled() ? classFilter2 : null;
    }

    // A trailing ".*" selects a package, any other name a single class; null clears the selection.
    @Override
    protected boolean selectFromString(String string, ValueEditor valueEditor) {
        ClassFilter classFilter;
        ClassChooser classChooser = (ClassChooser)valueEditor;
        // Only the first chooser drives the radios: null picks cumulated mode and any name picks
        // class mode.
        if (classChooser == this.getFirstEditor()) {
            if (string == null) {
                this.allCumulatedRadio.setSelected(true);
            } else {
                this.selectedClassRadio.setSelected(true);
            }
            // In silent mode the enabled state of the choosers is not refreshed here.
            if (!FrontendApplication.getInstance().isSilent()) {
                this.onSelectionChanged();
            }
        }
        if (string == null) {
            classChooser.clearSelection();
        } else {
            if (string.endsWith(".*")) {
                // Example: "java.util.*" loses its last two characters and becomes a package
                // filter on "java.util".
                String string2 = string.substring(0, string.length() - 2);
                classFilter = new ClassFilter(string2);
            } else {
                ClassOrArrayKey classOrArrayKey = new ClassOrArrayKey(HeapObjectType.INSTANCE, -1L);
                classOrArrayKey.setName(string);
                classFilter = new ClassFilter(new ClassOrArrayKey[]{classOrArrayKey}, null);
            }
            classChooser.setSelection(classFilter);
        }
        // Always reports success, even for names that match no class.
        return true;
    }

    @Override
    protected void appendConsoleHelp(StringBuffer stringBuffer) {
        // The wildcard hint is appended after a space to whatever help the buffer already holds.
        stringBuffer.append(" ");
        stringBuffer.append(SnapshotMessages.getString("specify.package.with.wildcard.console"));
    }

    @Override
    protected boolean checkCompleted(NamedAction namedAction, PhasedDialog phasedDialog) {
        // The aggregation options are enabled only while the selection step reports no selection.
        this.getOwner().setOptionsEnabled(!this.getSelectionStep().hasSelection());
        // Both choosers must pass before the base check runs, and the first failing chooser sets
        // the message.
        return this.checkChooser(this.getFirstField(), namedAction) && this.checkChooser(this.getSecondField(), namedAction) && super.checkCompleted(namedAction, phasedDialog);
    }

    private boolean checkChooser(ClassChooser classChooser, NamedAction namedAction) {
        // Only an enabled, empty chooser in class mode fails; the alert asks for a class or
        // package, and focus moves to that chooser.
        if (this.selectedClassRadio.isSelected() && classChooser.isEnabled() && classChooser.isSelectionEmpty()) {
            namedAction.setMessage(FrontendMessages.getMessage("select.class.or.package.alert"));
            namedAction.setFocusComponent(classChooser);
            return false;
        }
        return true;
    }

    private ClassFilter mapSelection(ClassFilter classFilter, ClassChooser classChooser, ClassChooser classChooser2) {
        ClassDescProvider classDescProvider = null;
        // The source model comes from the first chooser passed in, and the mapping targets the
        // second.
        if (classChooser.getModel() != null) {
            classDescProvider = classChooser.getModel();
        }
        return this.mapSelection(classFilter, classDescProvider, classChooser2);
    }

    // Re-resolves a selection made against the given class provider in the chooser's current classes.
    private ClassFilter mapSelection(ClassFilter classFilter, ClassDescProvider classDescProvider, ClassChooser classChooser) {
        // No selection maps to no selection.
        if (classFilter == null) {
            return null;
        }
        if (classFilter.hasPatterns()) {
            ClassOrArrayKey[] classOrArrayKeyArray;
            // A nonzero id is taken as resolved and reused as is; id 0 means only the name is
            // usable, so the name is looked up in the target chooser.
            if (classFilter.getPatterns()[0].getId() != 0L) {
                classOrArrayKeyArray = classFilter.getPatterns();
            } else {
                // The name is read through the source provider; any node found that is not a
                // MethodGroupNode counts as not found.
                SortableTreeNode sortableTreeNode = classChooser.findNode(classFilter.getPatterns()[0].getName(classDescProvider));
                if (!(sortableTreeNode instanceof MethodGroupNode)) {
                    classChooser.clearSelection();
                    return null;
                }
                // Example: a group node holding three classes yields three keys, each with the
                // node's style and one class id.
                ClassInfo[] classInfoArray = ((MethodGroupNode)sortableTreeNode).getNodes();
                classOrArrayKeyArray = new ClassOrArrayKey[classInfoArray.length];
                for (int i = 0; i < classInfoArray.length; ++i) {
                    classOrArrayKeyArray[i] = new ClassOrArrayKey(sortableTreeNode.getStyle(), classInfoArray[i].getClassId());
                }
            }
            // The new filter is bound to the target chooser's model, applied to the chooser and
            // returned.
            ClassFilter classFilter3 = new ClassFilter(classOrArrayKeyArray, classChooser.getModel());
            classChooser.applySelection(classFilter3, false);
            return classFilter3;
        }
        if (classFilter.hasClassPrefix()) {
            // A package prefix is kept when the target chooser accepts it; otherwise the chooser
            // is cleared.
            if (classChooser.applySelection(new ClassFilter(classFilter.getClassPrefix()), false)) {
                return classFilter;
            }
            classChooser.clearSelection();
            return null;
        }
        // Filters with neither patterns nor a prefix map to null.
        return null;
    }

    @Override
    protected boolean isSameSelection() {
        // Compares the raw editor values: both null counts as the same selection, exactly one null
        // as different.
        ClassFilter classFilter = (ClassFilter)this.getFirstEditor().getValue();
        ClassFilter classFilter2 = (ClassFilter)this.getSecondEditor().getValue();
        if (classFilter == null && classFilter2 == null) {
            return true;
        }
        if (classFilter == null || classFilter2 == null) {
            return false;
        }
        // Filters of different runtime classes never match.
        if (classFilter.getClass() != classFilter2.getClass()) {
            return false;
        }
        if (classFilter.hasPatterns()) {
            // Pattern filters match on their first pattern only, so two filters with equal first
            // patterns count as the same even if later patterns differ.
            return Objects.equals(classFilter.getFirstPattern(), classFilter2.getFirstPattern());
        }
        if (classFilter.hasClassPrefix()) {
            return classFilter.equals(classFilter2);
        }
        // Any other kind of filter is treated as different.
        return false;
    }

    private ClassChooser getSecondField() {
        return (ClassChooser)this.getSecondEditor();
    }

    private ClassChooser getFirstField() {
        return (ClassChooser)this.getFirstEditor();
    }

    @Override
    public Object getSecondValue() {
        // The base class reads values through the radio-aware getters, so cumulated mode reports
        // ClassFilter.ALL here too.
        return this.getSecondSelection();
    }

    @Override
    public Object getFirstValue() {
        return this.getFirstSelection();
    }

    @Override
    protected Object applyModel(Object object, ValueEditor valueEditor) {
        // Bridges the base class's untyped hook; the object must be a ClassDescRegistry or the
        // cast throws.
        return this.applyModel((ClassDescRegistry)object, valueEditor);
    }

    @Override
    protected Object getEmptyValue() {
        return this.getNullSelection();
    }

    @Override
    protected Object getMappedValue() {
        return this.getSelectionValue();
    }

    @Override
    protected ComparisonController getController() {
        return this.getOwner();
    }
}
