/*
 * Wizard page that chooses which allocations a memory comparison covers: either all allocations,
 * or a class or package for each snapshot. Two radio buttons switch between these modes and enable
 * or disable the selection fields. When snapshot data arrives, each field's selection is resolved
 * against that data and a SelectionListener is installed as the field's data provider. During
 * resolution, class names are looked up in the class tree and package names are checked against
 * it. Console input is parsed into the same selections, and validation requires a non-empty
 * enabled field in class mode.
 */
package com.zendeno.frontend.comparison.memory;

import com.welneria.framework.wizard.WizardContext;
import com.welneria.framework.wizard.WizardFeedback;
import com.zendeno.core.config.allocation.AllocationData;
import com.zendeno.core.config.allocation.tree.ClassTreeNode;
import com.zendeno.core.config.allocation.tree.ClassTreeRoot;
import com.zendeno.core.config.allocation.tree.PackageTreeNode;
import com.zendeno.core.config.selection.ClassSelection;
import com.zendeno.core.heap2.ClassRecord;
import com.zendeno.core.events.HeapNode2;
import com.zendeno.core.events.ItemType;
import com.zendeno.core.util.collection.primitive.LongKeyMap;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.comparison.wizard.AbstractClassSelection;
import com.zendeno.frontend.comparison.WizardStep;
import com.zendeno.frontend.display.base.ClassSelectionField;
import com.zendeno.frontend.display.base.ValueField;

import java.awt.event.ActionEvent;
import java.util.Objects;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class MemoryClassSelection extends AbstractClassSelection {
    /**
     * allRadio selects all allocations and is the initial choice; classRadio enables the class
     * fields.
     */
    private JRadioButton allRadio, classRadio;
    private ButtonGroup radioGroup;

    public MemoryClassSelection(AbstractMemoryComparison wizard, boolean supportsSameClassComparison) {
        super(wizard, supportsSameClassComparison);
    }

    @Override
    protected String getTitle() {
        return FrontendMessages.getMessage("comparison.classes.selection.title");
    }

    protected AbstractMemoryComparison getWizard() {
        return (AbstractMemoryComparison) super.getStep();
    }

    public boolean matches(String className) {
        return applyConsoleValue(className, getFirstInput()) && (usesSameSelection() || applyConsoleValue(className, getFirstInput()));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        final Object source = e.getSource();
        // Radio clicks only refresh the enabled state; all other events go to the superclass.
        if (source == allRadio || source == classRadio) {
            updateEnabledState();
        }
        else {
            super.actionPerformed(e);
        }
    }

    public ClassSelection getSelectedFirst() {
        // In all mode both getters return ClassSelection.ALL, whatever the fields contain.
        return allRadio.isSelected() ? ClassSelection.ALL :
            (ClassSelection) super.getFirstValue();
    }

    public ClassSelection getSelectedSecond() {
        return allRadio.isSelected() ? ClassSelection.ALL :
            (ClassSelection) super.getSecondValue();
    }

    @Override
    protected String getSelectionKey() {
        return "class";
    }

    @Override
    protected String getDifferentSelectionText() {
        return FrontendMessages.getMessage("different.class.radio");
    }

    @Override
    protected String getChooseLabel() {
        return FrontendMessages.getMessage("choose.class.for.comparison.label");
    }

    @Override
    protected String getPreviousNotFoundMessage() {
        return FrontendMessages.getMessage("comparison.previous.classes.not.found");
    }

    @Override
    protected String getMustBeDifferentMessage() {
        return FrontendMessages.getMessage("comparison.class.selection.must.be.different");
    }

    @Override
    protected String getNotFoundInSecondMessage() {
        return FrontendMessages.getMessage("comparison.class.not.found.in.second.snapshot");
    }

    @Override
    protected String getSelectionLabel() {
        return FrontendMessages.getMessage("comparison.class.selection.label");
    }

    @Override
    protected String getConsoleHelp() {
        return FrontendMessages.getMessage("comparison.help.class.selection.console");
    }

    protected ClassSelection resolveSelection() {
        // The first selection's names are read through the first field's class map, and the result
        // is stored in the second field.
        return resolveFromSelection(getSelectedFirst(), getFirstField(), getSecondField());
    }

    protected ClassSelection getDefaultSelection() {
        // Returns null here, so getResolvedSecondSelection yields null as well.
        return null;
    }

    @Override
    protected ValueField<ClassSelection> createSelectionField() {
        return new ClassSelectionField(null);
    }

    @Override
    protected void initComponents() {
        super.initComponents();

        // allRadio starts selected, so the page opens in all-allocations mode.
        allRadio = new JRadioButton(FrontendMessages.getMessage("cumulated.allocations.radio"), true);
        allRadio.setName("all");
        classRadio = new JRadioButton(FrontendMessages.getMessage("selected.allocations.radio"), false);
        classRadio.setName("class");

        radioGroup = new ButtonGroup();
        radioGroup.add(allRadio);
        radioGroup.add(classRadio);
    }

    @Override
    protected void addListeners() {
        super.addListeners();

        allRadio.addActionListener(this);
        classRadio.addActionListener(this);
    }

    @Override
    protected String getRowConstraints() {
        return "[][]";
    }

    @Override
    protected void layoutPanel(JPanel panel) {
        super.layoutPanel(panel);

        panel.add(allRadio, "spanx");
        panel.add(classRadio, "spanx");
    }

    @Override
    protected int getFieldStyle() {
        return defaultFieldStyle;
    }

    @Override
    protected void updateEnabledState() {
        // Fields are enabled only in class mode, and only then does the superclass refine their
        // state; in all mode they stay disabled.
        boolean classRadioSelected = classRadio.isSelected();
        setFieldsEnabled(classRadioSelected);
        if (classRadioSelected) {
            super.updateEnabledState();
        }
    }

    @Override
    protected void applyDefaultSelection() {
        // The default switches to class mode, not all mode, so the fields become enabled.
        classRadio.setSelected(true);
        updateEnabledState();
    }

    @Override
    public boolean isSingleSelection() {
        // Choosing all counts as a single selection, so AbstractMemoryComparison writes only one
        // selection parameter.
        return allRadio.isSelected() || super.isSingleSelection();
    }

    /**
     * Resolves a field's selection against new allocation data. Before a new SelectionListener
     * replaces it, the class map of the previous data provider is captured, if there is one. The
     * name is then read through the old map and found in the new tree. A disabled field yields
     * null, even though the resolved selection is still stored in it.
     */
    protected ClassSelection resolve(AllocationData data, ValueField<ClassSelection> field) {
        ClassSelectionField classSelectionField = (ClassSelectionField) field;
        ClassSelection selection = classSelectionField.getSelection();

        LongKeyMap classes = null;
        if (classSelectionField.getDataProvider() != null) {
            classes = classSelectionField.getDataProvider().getClassMap();
        }
        classSelectionField.setDataProvider(new SelectionListener(data.getFirstRoot(), data.getSecondRoot(), data.getClassMap()));
        ClassSelection result = resolveAndStore(selection, classes, classSelectionField);
        return field.getComponent().isEnabled() ? result : null;
    }

    @Override
    protected boolean applyConsoleValue(String className, ValueField field) {
        ClassSelectionField classSelectionField = (ClassSelectionField) field;
        // Only the first input drives the mode: a null name selects all, any other name selects
        // class mode, and the enabled state is refreshed only outside console mode.
        if (field == getFirstInput()) {
            if (className == null)
                allRadio.setSelected(true);
            else
                classRadio.setSelected(true);

            if (!FrontendApplication.getInstance().isConsoleMode()) {
                updateEnabledState();
            }
        }
        if (className == null) {
            classSelectionField.clear();
        }
        else {
            ClassSelection classSelection;
            // a trailing ".*" selects a whole package
            if (className.endsWith(".*")) {
                // For example, org.example.* becomes a package selection for org.example.
                className = className.substring(0, className.length() - 2);
                classSelection = new ClassSelection(className);
            }
            else {
                // Builds a class selection from a single instance node that holds only the typed
                // class name.
                HeapNode2 node = new HeapNode2(ItemType.INSTANCE, -1L);
                node.setClassName(className);
                classSelection = new ClassSelection(new HeapNode2[] { node }, null);
            }
            classSelectionField.setSelection(classSelection);
        }
        return true;
    }

    @Override
    protected void appendConsoleHelp(StringBuffer buf) {
        buf.append(" ");
        buf.append(FrontendMessages.getMessage("specify.package.with.wildcard.console"));
    }

    @Override
    protected boolean validatePage(WizardFeedback page, WizardContext wizard) {
        // Before the fields are checked, the options step is told whether only the first snapshot
        // is in use.
        getWizard().setFirstOnly(!getSnapshotChoice().hasSecondSnapshot());
        
        // The first field that fails stops validation and shows its own error.
        if (!checkFieldSelection(getFirstField(), page)
                || !checkFieldSelection(getSecondField(), page)) {
            return false;
        }

        return super.validatePage(page, wizard);
    }

    private boolean checkFieldSelection(ClassSelectionField classSelectionField, WizardFeedback page) {
        // Reports an error only for an enabled, empty field in class mode; in all mode, or with a
        // disabled field, the page passes this check.
        if (classRadio.isSelected()
            && classSelectionField.isEnabled()
            && classSelectionField.isEmpty()) {
            page.showError(FrontendMessages.getMessage("select.class.or.package.alert"));
            page.setFocusComponent(classSelectionField);
            return false;
        }
        return true;
    }

    private ClassSelection resolveFromSelection(ClassSelection selection, ClassSelectionField firstField,
                                                ClassSelectionField secondField)
    {
        LongKeyMap classes = null;
        if (firstField.getDataProvider() != null) {
            classes = firstField.getDataProvider().getClassMap();
        }
        return resolveAndStore(selection, classes, secondField);
    }

    /**
     * Turns a selection into one bound to the field's current data provider and stores it in the
     * field, or clears the field and returns null when no match is found.
     */
    private ClassSelection resolveAndStore(ClassSelection selection, LongKeyMap<ClassRecord> classes,
                                           ClassSelectionField field)
    {
        if (selection == null) {
            return null;
        }
        if (selection.isClassSelection()) {
            HeapNode2[] nodes;
            // A non-zero class id on the first node means the nodes are already resolved, and they
            // are reused as they are.
            if (selection.getClasses()[0].getClassId() != 0) {
                nodes = selection.getClasses();
            }
            else {
                // no class id yet, so the classes are looked up by name in the loaded data
                ClassTreeNode pkg = field.findNode(selection.getClasses()[0].getClassName(classes));
                // Only a package node is accepted: each of its classes becomes one node with the
                // package node's item type, so a package holding three classes yields three nodes.
                if (pkg instanceof PackageTreeNode) {
                    ClassRecord[] newClasses = ((PackageTreeNode)pkg).getClasses();
                    nodes = new HeapNode2[newClasses.length];
                    for (int i = 0; i < newClasses.length; i++) {
                        nodes[i] = new HeapNode2(pkg.getItemType(), newClasses[i].getId());
                    }
                }
                else {
                    // Any other result, including no node at all, clears the field and drops the
                    // selection.
                    field.clear();
                    return null;
                }
            }
            // The field must have a data provider here, because its class map is read without a
            // null check.
            ClassSelection result = new ClassSelection(nodes,
                                                       field.getDataProvider().getClassMap());
            field.setSelection(result, false);
            return result;
        }
        else if (selection.isPackageSelection()) {
            // A package selection is kept only if the field accepts the package name; a false
            // result from setSelection clears the field.
            if (field.setSelection(new ClassSelection(selection.getPackageName()), false)) {
                return selection;
            }
            else {
                field.clear();
                return null;
            }
        }
        else {
            return null;
        }
    }

    @Override
    protected boolean isSameSelection() {
        // Compares the raw input values, not the getters that return ALL in all mode.
        ClassSelection first = (ClassSelection) getFirstInput().getValue();
        ClassSelection second = (ClassSelection) getSecondInput().getValue();
        if (first == null && second == null)
            return true;
        else if (first == null || second == null)
            return false;
        // Different concrete classes never match. Class selections compare by class keys, package
        // selections by equals, and any other kind counts as different.
        if (first.getClass() != second.getClass())
            return false;
        if (first.isClassSelection())
            return Objects.equals(first.getClassKeys(), second.getClassKeys());
        else if (first.isPackageSelection())
            return first.equals(second);
        else
            return false;
    }

    private ClassSelectionField getSecondField() {
        return (ClassSelectionField) getSecondInput();
    }

    private ClassSelectionField getFirstField() {
        return (ClassSelectionField) getFirstInput();
    }

    /**
     * Data provider that holds the two class tree roots and the class map of one allocation data
     * set, and always reports itself available.
     */
    private static class SelectionListener implements ClassSelectionField.DataProvider {
        private ClassTreeRoot firstData;
        private ClassTreeRoot secondData;
        private LongKeyMap<ClassRecord> classMap;

        public SelectionListener(ClassTreeRoot firstData, ClassTreeRoot secondData,
                                 LongKeyMap<ClassRecord> classMap)
        {
            this.firstData = firstData;
            this.secondData = secondData;
            this.classMap = classMap;
        }

        @Override
        public ClassTreeRoot getFirstRoot() {
            return firstData;
        }

        @Override
        public ClassTreeRoot getSecondRoot() {
            return secondData;
        }

        @Override
        public LongKeyMap<ClassRecord> getClassMap() {
            return classMap;
        }

        @Override
        public boolean isAvailable() {
            return true;
        }
    }

    /**
     * Both value getters go through the radio-aware getters, so the superclass sees ALL in all
     * mode.
     */
    @Override
    public Object getSecondValue() {
        return getSelectedSecond();
    }

    @Override
    public Object getFirstValue() {
        return getSelectedFirst();
    }

    @Override
    protected Object resolveValue(Object data, ValueField field) {
        return resolve((AllocationData) data, field);
    }

    /**
     * Here the second selection resolves to null, while resolveSelection stores its result into
     * the second field.
     */
    @Override
    protected Object getResolvedSecondSelection() {
        return getDefaultSelection();
    }

    @Override
    protected Object getResolvedFirstSelection() {
        return resolveSelection();
    }

    @Override
    protected WizardStep getStep() {
        return getWizard();
    }

}
