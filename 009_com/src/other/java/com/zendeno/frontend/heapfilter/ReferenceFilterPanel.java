/*
 * Filter input for object references, with radio options chosen by the subclass: null or non-null;
 * a class picked in a class tree, with optional matching of derived classes; or a comparison of
 * the toString value using an operator, text and an ignore-case flag. Each option's inputs are
 * bound to its radio button. updateState adjusts the panel to the session: string matching needs
 * primitive data while a snapshot is being opened, and derived-class matching is off for snapshot
 * sessions.
 */
package com.zendeno.frontend.heapfilter;

import com.welneria.framework.gui.EdtRunner;
import com.welneria.framework.gui.EnumComboBox;
import com.welneria.framework.gui.EnumRadioGroup;
import com.welneria.framework.gui.GuiConstants;
import com.zendeno.core.heap.ClassDescriptor2;
import com.zendeno.core.heap.ReferenceStep;
import com.zendeno.core.source.filter.Operator;
import com.zendeno.core.source.filter.results.FilterResult;
import com.zendeno.frontend.SessionController;
import com.zendeno.frontend.stacktrace.ClassTreeSelector;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.valueeditor.StringValueEditor;
import com.zendeno.frontend.valueeditor.ValueException;

import java.util.EnumSet;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

public abstract class ReferenceFilterPanel extends FilterPanel
{
    /**
     * Adds regular-expression matching to the four text operators.
     */
    private static final EnumSet<Operator> OPERATORS = EnumSet.of(
            Operator.CONTAINS,
            Operator.STARTS_WITH,
            Operator.ENDS_WITH,
            Operator.EQUALS,
            Operator.REGEXP
    );

    private EnumComboBox<Operator> operatorBox;
    private StringValueEditor valueEditor;
    private JCheckBox ignoreCaseBox;
    private JLabel selectionNoteLabel;
    private ClassTreeSelector typeChooser;
    private EnumRadioGroup<InputType> inputTypeSelector;
    private JLabel primitiveWarningLabel;
    private JCheckBox matchDerivedBox;
    private JLabel unavailableLabel;

    public ReferenceFilterPanel(FilterContext filterContext)
    {
        super(filterContext, true);
    }

    /**
     * Decides which radio options appear; addComponents looks up the TYPE and TO_STRING buttons
     * directly.
     */
    protected abstract InputType[] createInputTypes();

    @Override
    public boolean isResettable()
    {
        return false;
    }

    @Override
    public void reset()
    {
        super.reset();
        // Also clears the chosen class from the type tree.
        typeChooser.clearSelection();
    }

    @Override
    protected void createComponents()
    {
        super.createComponents();

        operatorBox = new EnumComboBox<Operator>(OPERATORS);
        valueEditor = new StringValueEditor();
        addSearchHandler(valueEditor.getEditorComponent2());
        ignoreCaseBox = new JCheckBox();
        EdtRunner.setCheckBoxText(HeapWalkerMessages.getString("ignore.case.checkbox"), ignoreCaseBox);
        typeChooser = new ClassTreeSelector(getContext().getProfileData(), getContext().getTreeSource(), false, true, false);
        // Derived-class matching starts checked.
        matchDerivedBox = new JCheckBox(HeapWalkerMessages.getString("match.derived.classes.checkbox"), true);
        unavailableLabel = new JLabel();
        selectionNoteLabel = new JLabel();
        inputTypeSelector = new EnumRadioGroup<InputType>(createInputTypes());
        primitiveWarningLabel = new JLabel();
    }

    @Override
    protected void layoutComponents()
    {
        super.layoutComponents();

        // Hide mode 3 makes invisible components, such as the hidden selection note, take no space
        // and leave no gaps.
        setLayout(new MigLayout("insets 0, wrap, hidemode 3", getLayoutConstraints()));
        addComponents();
    }

    protected void addComponents()
    {
        // Rows in order: the type option with its indented class tree and derived-classes row,
        // then the toString option with its primitive-data warning, then the indented string row
        // and the selection note.
        add(inputTypeSelector.getRadioButton(InputType.TYPE), "spanx");
        addInputRow(typeChooser, "growx, spanx, gapleft " + GuiConstants.INDENT);
        addInputRow(matchDerivedBox, "spanx, split, gapleft " + GuiConstants.INDENT);
        addInputRow(unavailableLabel, "gapleft unrel, wrap unrel");
        add(inputTypeSelector.getRadioButton(InputType.TO_STRING), "spanx, split");
        add(primitiveWarningLabel, "gapleft unrel, wrap");
        addToStringRow(new JLabel(HeapWalkerMessages.getString("string.value.label")), "gapleft " + GuiConstants.INDENT);
        addToStringRow(operatorBox, "");
        addToStringRow(valueEditor.getEditorComponent2(), "growx");
        addToStringRow(ignoreCaseBox, "");
        addToStringRow(selectionNoteLabel, "spanx, gapleft " + GuiConstants.INDENT);
    }

    private void addInputRow(JComponent c, String constraints)
    {
        addRow(c, constraints, InputType.TYPE);
    }

    private void addToStringRow(JComponent c, String constraints)
    {
        addRow(c, constraints, InputType.TO_STRING);
    }

    private void addRow(JComponent component, String constraints, InputType inputType)
    {
        // Wraps the component through EdtRunner.bindToToggle with the option's radio button, so
        // each input row is tied to its option.
        add(EdtRunner.bindToToggle(component, inputTypeSelector.getRadioButton(inputType)), constraints);
    }

    public EnumRadioGroup<InputType> getInputSelector()
    {
        return inputTypeSelector;
    }

    protected String getLayoutConstraints()
    {
        // Four columns for the string row: label, operator, growing editor and ignore-case box;
        // subclasses may override this.
        return "[][][grow][]";
    }

    @Override
    public void updateState(SessionController ctr)
    {
        updateSelectionNote(ctr);
        updateStringOption(ctr);
        updateMatchDerived(ctr);
    }

    private void updateSelectionNote(SessionController ctr)
    {
        // The note appears only while a snapshot is being opened; otherwise it is blanked and
        // hidden.
        if (ctr.isOpeningSnapshot())
        {
            selectionNoteLabel.setText(HeapWalkerMessages.getString("string.editor.selection.note"));
            selectionNoteLabel.setVisible(true);
        }
        else
        {
            selectionNoteLabel.setText("");
            selectionNoteLabel.setVisible(false);
        }
    }

    private void updateStringOption(SessionController ctr)
    {
        // String input is allowed except while opening a snapshot without primitive data. Example:
        // opening such a snapshot with TO_STRING selected switches the choice to TYPE, shows the
        // bracketed warning and disables the option.
        boolean stringInputEnabled = !ctr.isOpeningSnapshot() || ctr.getSession().hasPrimitiveData();
        // The selection moves away before the option is disabled, so a disabled option never stays
        // selected.
        if (!stringInputEnabled && inputTypeSelector.getSelectedValue() == InputType.TO_STRING)
            inputTypeSelector.setSelectedValue(InputType.TYPE);

        String warningText = "";
        if (!stringInputEnabled)
            warningText = "[" + HeapWalkerMessages.getString("needs.snapshot.with.primitive.data.label") + "]";

        primitiveWarningLabel.setText(warningText);
        inputTypeSelector.getOptionComponent(InputType.TO_STRING).setEnabled(stringInputEnabled);
    }

    private void updateMatchDerived(SessionController ctr)
    {
        // Derived-class matching is unavailable for snapshot sessions, and the label then names
        // the session type in brackets.
        boolean enableMatchDerived = !ctr.isSnapshotType();

        String reason = "";
        if (!enableMatchDerived)
            reason = "[" + HeapWalkerMessages.getString("not.available.for.0.snapshots.label", ctr.getSessionType()) + "]";

        unavailableLabel.setText(reason);

        // the checkbox is tied to the type button only while it is enabled
        JRadioButton typeButton = inputTypeSelector.getRadioButton(InputType.TYPE);
        // The checkbox is detached first so its enabled state can be set directly; it is rebound
        // below only when enabled.
        EdtRunner.detachFromButton(matchDerivedBox, typeButton);
        // The check mark changes only when enablement flips: becoming disabled unchecks it and
        // becoming enabled checks it again. Repeated calls leave the user's choice alone.
        if (matchDerivedBox.isEnabled() != enableMatchDerived)
            matchDerivedBox.setSelected(enableMatchDerived);
        matchDerivedBox.setEnabled(enableMatchDerived);
        if (enableMatchDerived)
            EdtRunner.bindToToggle(matchDerivedBox, typeButton);
    }

    @Override
    public void requestInitialFocus()
    {
        valueEditor.getEditorComponent2().requestFocus();
    }

    @Override
    public void validateInput() throws ValueException
    {
        // Null and non-null need no input. TYPE requires a class selection and reports the
        // chooser's own error; TO_STRING defers to the string editor.
        InputType type = inputTypeSelector.getSelectedValue();
        switch (type)
        {
        case NON_NULL:
        case NULL:
            return;

        case TYPE:
            if (typeChooser.isSelectionMissing())
                throw new ValueException(HeapWalkerMessages.getString("select.type.alert"), typeChooser.getSelectionError());
            return;

        case TO_STRING:
            valueEditor.validate();
            return;
        }
    }

    @Override
    public FilterResult buildFilter(int index, List<ReferenceStep> path)
    {
        InputType type = inputTypeSelector.getSelectedValue();
        switch (type)
        {
        case NON_NULL:
        case NULL:
            return FilterResult.create(index, path, type.getOperator());

        case TYPE:
            // Uses the class id of the first selected entry, so validateInput must have confirmed
            // a selection. The descriptor's name, the tree path and the derived-classes flag go
            // into the filter.
            long classId = typeChooser.getSelection().getEntries()[0].getClassId();
            ClassDescriptor2 classDescriptor = getContext().getProfileData().getClassDesc(classId);
            assert classDescriptor != null;
            return FilterResult.create(index, path, classDescriptor.getName(), typeChooser.getSelectedPath(), matchDerivedBox.isSelected());

        case TO_STRING:
            return FilterResult.create(index, path, operatorBox.getSelectedValue(),
                                       (String)valueEditor.getCommittedValue(), ignoreCaseBox.isSelected());
        }

        // Each of the four constants returns above, so this line is reached only for a constant
        // added without a case here.
        throw new RuntimeException(type.toString());
    }

    /**
     * Labels are read from the message bundle when the enum is first initialized. Only NON_NULL
     * and NULL carry an operator; TYPE and TO_STRING build their filters from the other inputs.
     */
    public enum InputType
    {
        NON_NULL(HeapWalkerMessages.getString("filter.input.type.non.null"), Operator.NON_NULL_REFERENCE),
        NULL(HeapWalkerMessages.getString("filter.input.type.null"), Operator.NULL_REFERENCE),
        TYPE(HeapWalkerMessages.getString("filter.input.type.type"), null),
        TO_STRING(HeapWalkerMessages.getString("filter.input.type.to.string"), null);

        private final String label;
        private final Operator operator;

        InputType(String label, Operator operator)
        {
            this.label = label;
            this.operator = operator;
        }

        public Operator getOperator()
        {
            return operator;
        }

        @Override
        public String toString()
        {
            return label;
        }
    }
}
