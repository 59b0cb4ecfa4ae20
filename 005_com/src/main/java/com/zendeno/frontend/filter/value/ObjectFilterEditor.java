/*
 * Provides a filter editor for object values in which a radio-button group chooses an input mode
 * from those the subclass supplies: a class to match, a string comparison, or a null or non-null
 * check. The components are built and laid out while the superclass constructor runs. refresh
 * reads the EventBus to show or hide notes and to disable modes the loaded data cannot support.
 * validateInput checks only the input of the selected mode, and buildFilter turns that same mode
 * into a ValueExpressionMessage.
 */
package com.zendeno.frontend.filter.value;

import com.welneria.framework.gui.EnumComboPanel;
import com.welneria.framework.gui.EnumRadioButtonGroup;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.ThemeColors;
import com.zendeno.core.calltree.request.FilterType;
import com.zendeno.core.request.params.ValueExpressionMessage;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.TraversalOrder;
import com.zendeno.frontend.EventBus;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.filter.value.editor.StringValueEditor;
import com.zendeno.frontend.filter.value.editor.ValidationException;
import com.zendeno.frontend.d.display.ClassChooser;

import java.util.EnumSet;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

/**
 * Base class for filter editors that operate on objects.
 */
public abstract class ObjectFilterEditor extends FilterEditorBase
{
    /**
     * Operators offered in the string mode; REGEXP is included here, unlike the array editor's
     * operator set.
     */
    private static final EnumSet<FilterType> STRING_OPERATORS = EnumSet.of(FilterType.CONTAINS, FilterType.STARTS_WITH,
            FilterType.ENDS_WITH, FilterType.EQUALS, FilterType.REGEXP);
    
    private EnumComboPanel<FilterType> operatorSelector;

    private StringValueEditor valueEditor;

    private JCheckBox ignoreCaseBox;

    /**
     * Visible only for snapshot data; when hidden, hidemode 3 keeps it from taking any space.
     */
    private JLabel selectionNoteLabel;

    private ClassChooser typeSelector;

    /**
     * Built from getModes(), so only the modes the subclass returns get radio buttons; its
     * selection drives validateInput and buildFilter.
     */
    private EnumRadioButtonGroup<FilterInputType> modeGroup;

    /**
     * Holds the bracketed note shown when the string mode is unavailable because the snapshot has
     * no primitive data, and is empty otherwise.
     */
    private JLabel primitiveDataNoteLabel;

    private JCheckBox matchDerivedBox;

    /**
     * Holds the bracketed note shown for restricted snapshots, and is empty otherwise.
     */
    private JLabel snapshotNoteLabel;

    /**
     * Constructs a new {@code ObjectFilterEditor} instance.
     *
     * @param owner the owner of the new instance
     */
    public ObjectFilterEditor(FilterHost owner)
    {
        // Passing true makes the superclass constructor call initialize(), so initComponents and
        // getModes() run before any field initializer or constructor body of a subclass; overrides
        // of getModes() must not rely on that state.
        super(owner, true);
    }

    /**
     * Gets the input types supported by this editor.
     *
     * @return the input types
     */
    protected abstract ObjectFilterEditor.FilterInputType[] getModes();

    @Override
    public boolean isSelfContained()
    {
        // Returning false makes FilterValueDialog.createFilter show the window for this editor
        // every time instead of returning without it.
        return false;
    }

    @Override
    public void reset()
    {
        super.reset();
        // Clears the class selection so that an editor reused in another context does not keep an
        // old class.
        typeSelector.reset();
    }

    @Override
    protected void initComponents()
    {
        super.initComponents();

        operatorSelector = new EnumComboPanel<>(STRING_OPERATORS);

        valueEditor = new StringValueEditor();
        // Pressing Enter in the value field calls the owner's refresh(), which in
        // FilterValueDialog repacks the window.
        addWithAction(valueEditor.getComponent());
        
        ignoreCaseBox = new JCheckBox();
        SwingUtils.setButtonTextWithMnemonic(HeapWalkerMessages.getString("ignore.case.checkbox"), ignoreCaseBox);

        typeSelector = new ClassChooser(getOwner().getSettings(), getOwner().isLiveSession(), false, true, false);

        // Starts checked; updateSnapshotState may later force it off or back on.
        matchDerivedBox = new JCheckBox(HeapWalkerMessages.getString("match.derived.classes.checkbox"), true);
        snapshotNoteLabel = new JLabel();
        selectionNoteLabel = new JLabel();
        // modeGroup must exist before layoutComponents runs, because addRows and the addIn*Mode
        // helpers ask it for the mode buttons.
        modeGroup = new EnumRadioButtonGroup<>(getModes());
        primitiveDataNoteLabel = new JLabel();
    }

    @Override
    protected void layoutComponents()
    {
        super.layoutComponents();

        // hidemode 3 lets invisible components such as the hidden selection note drop out of the
        // layout without leaving an empty row; the column constraints come from the overridable
        // getColumnLayout().
        setLayout(new MigLayout("insets 0, wrap, hidemode 3", getColumnLayout()));
        
        addRows();
    }

    /**
     * Adds the configuration rows to the editor.
     */
    protected void addRows()
    {
        // The controls that belong to the TYPE mode follow its button and are indented by
        // ThemeColors.radioButtonWidth.
        add(modeGroup.getButton(FilterInputType.TYPE), "spanx");
        
        addInTypeMode(typeSelector, "growx, spanx, gapleft " + ThemeColors.radioButtonWidth);
        addInTypeMode(matchDerivedBox, "spanx, split, gapleft " + ThemeColors.radioButtonWidth);
        addInTypeMode(snapshotNoteLabel, "gapleft unrel, wrap unrel");
        
        add(modeGroup.getButton(FilterInputType.TO_STRING), "spanx, split");
        add(primitiveDataNoteLabel, "gapleft unrel, wrap");
        
        // The string row fills the four default columns as label, operator, growing value field
        // and ignore-case box, so the automatic wrap puts the selection note on its own row.
        addInStringMode(new JLabel(HeapWalkerMessages.getString("string.value.label")),
                "gapleft " + ThemeColors.radioButtonWidth);
        addInStringMode(operatorSelector, "");
        addInStringMode(valueEditor.getComponent(), "growx");
        addInStringMode(ignoreCaseBox, "");
        addInStringMode(selectionNoteLabel, "spanx, gapleft " + ThemeColors.radioButtonWidth);
    }

    private void addInTypeMode(JComponent component, String layoutConstraint)
    {
        addInMode(component, layoutConstraint, FilterInputType.TYPE);
    }
    
    private void addInStringMode(JComponent component, String layoutConstraint)
    {
        addInMode(component, layoutConstraint, FilterInputType.TO_STRING);
    }
    
    private void addInMode(JComponent component, String layoutConstraint, FilterInputType mode)
    {
        // SwingLafUtils.bindEnabled ties the component's enabled state to the radio button of the
        // given mode, and the component it returns is what gets added.
        add(SwingLafUtils.bindEnabled(component, modeGroup.getButton(mode)), layoutConstraint);
    }
    
    /**
     * Gets the group of radio buttons indicating the selected input mode.
     *
     * @return the mode group
     */
    public EnumRadioButtonGroup<FilterInputType> getModeGroup()
    {
        return modeGroup;
    }
    
    /**
     * Gets the column constraints used for the main layout container.
     * 
     * @return the constraints
     */
    protected String getColumnLayout()
    {
        // These four columns match the string row built by addRows, so a subclass that changes
        // them must keep addRows fitting them.
        return "[][][grow][]";
    }

    @Override
    public void refresh(EventBus eventBus)
    {
        // FilterValueDialog.showEditor calls this each time the editor is shown, so notes and
        // enabled states follow the current session data.
        updateSelectionNote(eventBus);
        updateStringMode(eventBus);
        updateSnapshotState(eventBus);
    }

    private void updateSelectionNote(EventBus eventBus)
    {
        if (eventBus.isSnapshotData())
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

    private void updateStringMode(EventBus eventBus)
    {
        // String mode is available for data that is not snapshot data, or for a snapshot that has
        // primitive data; a snapshot without primitive data gives false.
        boolean serializedHeap = !eventBus.isSnapshotData() || eventBus.getSnapshotInfo().hasPrimitiveData();
        // The selection moves to TYPE before the TO_STRING button is disabled, so validateInput
        // and buildFilter never act on a disabled mode.
        if (!serializedHeap && modeGroup.getSelection() == FilterInputType.TO_STRING)
        {
            modeGroup.setSelection(FilterInputType.TYPE);
        }

        String availabilityText = serializedHeap
                ? ""
                : '[' + HeapWalkerMessages.getString("needs.snapshot.with.primitive.data.label") + ']';

        primitiveDataNoteLabel.setText(availabilityText);
        modeGroup.getEntry(FilterInputType.TO_STRING).setEnabled(serializedHeap);
    }

    private void updateSnapshotState(EventBus eventBus)
    {
        // desc is false only for a restricted snapshot; the note then names the snapshot type and
        // the match-derived box is turned off.
        boolean desc = !eventBus.isRestrictedSnapshot();

        String availabilityText = desc
                ? ""
                : '[' + HeapWalkerMessages.getString("not.available.for.0.snapshots.label",
                        eventBus.getSnapshotTypeName()) + ']';
        snapshotNoteLabel.setText(availabilityText);

        JRadioButton classesButton = modeGroup.getButton(FilterInputType.TYPE);
        // The binding is removed first so that the TYPE button's state does not override the
        // explicit setEnabled below; it is restored only when matching derived classes is allowed.
        SwingUtils.unbindFromToggle(matchDerivedBox, classesButton);
        // The check state changes only when the enabled state flips: with the box enabled and a
        // restricted snapshot, desc is false, so the box is unchecked and then disabled; switching
        // back checks it again, and otherwise the user's choice stays.
        if (matchDerivedBox.isEnabled() != desc)
        {
            matchDerivedBox.setSelected(desc);
        }
        matchDerivedBox.setEnabled(desc);
        if (desc)
        {
            SwingLafUtils.bindEnabled(matchDerivedBox, classesButton);
        }
    }

    @Override
    public void focusEditor()
    {
        valueEditor.getComponent().requestFocus();
    }

    @Override
    public void validateInput() throws ValidationException
    {
        // Only the selected mode is checked; NULL and NON_NULL need no input and match no case.
        FilterInputType mode = modeGroup.getSelection();
        switch (mode)
        {
        case TO_STRING:
            valueEditor.validate();
            break;

        case TYPE:
            // The exception carries the chooser's focus component so the dialog can move the focus
            // to it.
            if (typeSelector.isSelectionEmpty())
            {
                throw new ValidationException(HeapWalkerMessages.getString("select.type.alert"),
                                              typeSelector.getFocusComponent());
            }
        }
    }

    @Override
    public ValueExpressionMessage buildFilter(int targetIndex, List<TraversalOrder> traversalOrders)
    {
        // Relies on validateInput having passed for the same mode, because the TYPE branch reads
        // the first selected entry without checking for an empty selection.
        FilterInputType inputType = modeGroup.getSelection();
        switch (inputType)
        {
        case TO_STRING:
            return ValueExpressionMessage.createStringFilter(targetIndex, traversalOrders,
                    operatorSelector.getSelectedValue(), (String) valueEditor.getValue(), ignoreCaseBox.isSelected());

        case TYPE:
            // Only the first selected class is used; its id is looked up through the owner's
            // settings to get the class name.
            long classId = typeSelector.getSelection().getEntries()[0].getId();
            ClassInfo classDesc = getOwner().getSettings().getClassDesc(classId);
            // The assert is checked only when assertions are enabled; otherwise a missing
            // description causes a NullPointerException on the next line.
            assert classDesc != null;
            return ValueExpressionMessage.createTypeFilter(targetIndex, traversalOrders, classDesc.getClassName(),
                    typeSelector.getSelectionMode(), matchDerivedBox.isSelected());

        case NON_NULL:
        case NULL:
            // NULL and NON_NULL carry their FilterType in the enum, so one branch serves both.
            return ValueExpressionMessage.createReferenceFilter(targetIndex, traversalOrders, inputType.getOperator());

        default:
            // Reached only by a FilterInputType constant that has no branch above.
            throw new RuntimeException(inputType.toString());
        }
    }

    /**
     * Defines the input types that can be accepted by the editor.
     */
    public enum FilterInputType
    {
        /**
         * Matches all values that are not {@code null}.
         */
        NON_NULL(HeapWalkerMessages.getString("filter.input.type.non.null"), FilterType.NON_NULL_REFERENCE),
        
        /**
         * Matches values that are {@code null}.
         */
        NULL(HeapWalkerMessages.getString("filter.input.type.null"), FilterType.NULL_REFERENCE),
        
        /**
         * Compares the {@link Object#getClass()} value of values with a given
         * type.
         */
        TYPE(HeapWalkerMessages.getString("filter.input.type.type"), null),
        
        /**
         * Compares the {@link Object#toString()} value of values with a given
         * constant.
         */
        TO_STRING(HeapWalkerMessages.getString("filter.input.type.to.string"), null);
        
        /**
         * Read from HeapWalkerMessages once, when the enum is initialized; toString returns it.
         */
        private final String label;
        
        /**
         * Set only for NULL and NON_NULL; TYPE and TO_STRING hold null and have their own branches
         * in buildFilter.
         */
        private final FilterType operator;

        /**
         * Constructs a new {@code FilterInputType} instance.
         *
         * @param label the label for fields with the new type
         * @param operator the query operator, may be {@code null}
         */
        private FilterInputType(String label, FilterType operator)
        {
            this.label = label;
            this.operator = operator;
        }

        /**
         * Gets the query operator used for this type, if applicable.
         *
         * @return the operator, may be {@code null}
         */
        public FilterType getOperator()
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
