/*
 * Base editor for filters on object references, offering the input types returned by the
 * subclass's inputTypes. NULL and NON_NULL map directly to a reference operator, and TYPE matches
 * a class picked in a ReferenceSelector. TO_STRING compares the string value using an operator,
 * with optional case folding. Each group of controls is placed under its radio button and bound to
 * it. setSnapshot adjusts notes and disables options the current profiling session cannot support.
 * validateInput must accept the input before createFilter builds the matching FilterRequest.
 */
package com.zendeno.frontend.filter.range;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.LanguageComboBox;
import com.welneria.framework.gui.RadioButtonGroup;
import com.welneria.framework.gui.UiConstants;
import com.zendeno.core.comm.request.FilterOperator;
import com.zendeno.core.comm.request.filter.FilterRequest;
import com.zendeno.core.heap2.ClassRecord;
import com.zendeno.core.events.ReferenceChainEntry;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.ProfilingSession;
import com.zendeno.frontend.display.base.ReferenceSelector;
import com.zendeno.frontend.filter.range.value.StringValueEditor;
import com.zendeno.frontend.filter.range.value.ValidationException;

import java.util.EnumSet;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

public abstract class ValueFilterPanel extends FilterPanel {

    /**
     * NULL and NON_NULL carry the reference operator that createFilter passes on unchanged; TYPE
     * and TO_STRING have no operator and are built by their own branches in createFilter.
     */
    public enum InputType {
        NON_NULL(FrontendMessages.getMessage("filter.input.type.non.null"), FilterOperator.NON_NULL_REFERENCE),
        NULL(FrontendMessages.getMessage("filter.input.type.null"), FilterOperator.NULL_REFERENCE),
        TYPE(FrontendMessages.getMessage("filter.input.type.type"), null),
        TO_STRING(FrontendMessages.getMessage("filter.input.type.to.string"), null);

        private String label;
        private FilterOperator operator;

        InputType (String label, FilterOperator operator) {
            this.label = label;
            this.operator = operator;
        }

        public FilterOperator getOperator() {
            return operator;
        }

        @Override
        public String toString() {
            return label;
        }

    }

    /**
     * String comparison operators offered for TO_STRING input, including regular expression
     * matching.
     */
    private static final EnumSet<FilterOperator> operators = EnumSet.of(FilterOperator.CONTAINS, FilterOperator.STARTS_WITH, FilterOperator.ENDS_WITH,
            FilterOperator.EQUALS, FilterOperator.REGEXP);

    private LanguageComboBox<FilterOperator> operatorSelector;
    private StringValueEditor valueEditor;
    private JCheckBox ignoreCaseBox;
    private JLabel selectionNoteLabel;
    private ReferenceSelector referenceSelector;
    private RadioButtonGroup<InputType> typeSelector;
    private JLabel primitiveNoteLabel;
    private JCheckBox derivedClassesBox;
    private JLabel snapshotNoteLabel;

    /**
     * Passing true makes FilterPanel build the components during construction, so inputTypes runs
     * before any subclass fields are set and must not depend on them.
     */
    public ValueFilterPanel (FilterHost host) {
        super(host, true);
    }

    @Override
    public void reset() {
        super.reset();
        referenceSelector.reset();
    }

    protected abstract InputType[] inputTypes();

    /**
     * Returning false exempts these editors from the early null return in
     * HeapFilterDialog.createFilter; unsupported options are instead disabled by setSnapshot.
     */
    @Override
    public boolean isAvailable() {
        return false;
    }

    protected void createComponents() {
        super.createComponents();

        operatorSelector = new LanguageComboBox<>(operators);

        valueEditor = new StringValueEditor();
        // Enter in the string field calls the host's reset.
        addSubmittable(valueEditor.getComponent());

        ignoreCaseBox = new JCheckBox(FrontendMessages.getMessage("ignore.case.checkbox"));
        ignoreCaseBox.setMnemonic('i');

        referenceSelector = new ReferenceSelector(getHost().getFilter(), false, true, false);

        // Starts checked; updateSnapshotNote may uncheck and disable it for restricted snapshots.
        derivedClassesBox = new JCheckBox(FrontendMessages.getMessage("match.derived.classes.checkbox"), true);

        snapshotNoteLabel = new JLabel();
        selectionNoteLabel = new JLabel();
        typeSelector = new RadioButtonGroup<InputType>(inputTypes());
        primitiveNoteLabel = new JLabel();
    }

    protected void layoutComponents() {
        super.layoutComponents();
        // Hide mode 3 lets hidden components, such as the selection note, take no space. The
        // column constraints give four columns: label, operator, value (grows) and the ignore-case
        // box.
        setLayout(new MigLayout("insets 0, wrap, hidemode 3", getLayoutConstraints()));
        addFields();
    }

    protected void addFields() {
        // type radio button
        add(typeSelector.getRadioButton(InputType.TYPE), "spanx");
        addWithType(referenceSelector, "growx, spanx, gapleft " + UiConstants.radioButtonWidth);
        addWithType(derivedClassesBox, "spanx, split, gapleft " + UiConstants.radioButtonWidth);
        addWithType(snapshotNoteLabel, "gapleft unrel, wrap unrel");

        // toString radio button
        add(typeSelector.getRadioButton(InputType.TO_STRING), "spanx, split");
        add(primitiveNoteLabel, "gapleft unrel, wrap");

        addWithToString(new JLabel(FrontendMessages.getMessage("string.value.label")), "gapleft " + UiConstants.radioButtonWidth);
        addWithToString(operatorSelector, "");
        addWithToString(valueEditor.getComponent(), "growx");
        addWithToString(ignoreCaseBox, "");

        // selection note
        addWithToString(selectionNoteLabel, "spanx, gapleft " + UiConstants.radioButtonWidth);
    }

    private void addWithType (JComponent component, String constraints) {
        addComponent(component, constraints, InputType.TYPE);
    }

    private void addWithToString (JComponent component, String constraints) {
        addComponent(component, constraints, InputType.TO_STRING);
    }

    private void addComponent (JComponent component, String constraints, InputType input) {
        // Each control is wrapped with SwingLafUtils.bindEnabled against the radio button of its
        // own input type before it is added.
        add(SwingLafUtils.bindEnabled(component, typeSelector.getRadioButton(input)), constraints);
    }

    public RadioButtonGroup<InputType> getTypeSelector() {
        return typeSelector;
    }

    protected String getLayoutConstraints() {
        return "[][][grow][]";
    }

    /**
     * Called by HeapFilterDialog.setCriteria each time an editor is shown, so these notes reflect
     * the session current at that moment.
     */
    public void setSnapshot (ProfilingSession session) {
        updateSelectionNote(session);
        updateCriteriaNote(session);
        updateSnapshotNote(session);
    }

    private void updateSelectionNote (ProfilingSession session) {
        if (session.isSnapshotOpening()) {
            selectionNoteLabel.setText(FrontendMessages.getMessage("string.editor.selection.note"));
            selectionNoteLabel.setVisible(true);
        } else {
            selectionNoteLabel.setText("");
            selectionNoteLabel.setVisible(false);
        }
    }

    private void updateCriteriaNote (ProfilingSession session) {
        // TO_STRING is available unless a snapshot is being opened with no active session.
        boolean available = !session.isSnapshotOpening() || session.isSessionActive();
        
        // Moves the selection to TYPE before the TO_STRING option is disabled, so a disabled
        // option is not left selected.
        if (!available && typeSelector.getSelectedValue() == InputType.TO_STRING) {
            typeSelector.setSelectedValue(InputType.TYPE);
        }

        // With a snapshot opening and no active session, available is false and the label shows
        // the bracketed note; otherwise it is cleared.
        String noteText = available ? "" :
            ("[" + FrontendMessages.getMessage("needs.snapshot.with.primitive.data.label") + "]");

        primitiveNoteLabel.setText(noteText);

        typeSelector.getOption(InputType.TO_STRING).setEnabled(available);
    }

    private void updateSnapshotNote (ProfilingSession session) {
        boolean available = !session.isRestrictedSnapshot();
        String noteText = available ? "" :
            "[" + FrontendMessages.getMessage("not.available.for.0.snapshots.label", session.getConnectionType()) + "]";

        snapshotNoteLabel.setText(noteText);

        JRadioButton selector = typeSelector.getRadioButton(InputType.TYPE);
        GuiUtils.syncDisabledState(derivedClassesBox, selector);
        // The checked state follows availability only when availability changes. A box that was
        // enabled becomes unchecked when a restricted snapshot disables it, and is checked again
        // when it becomes enabled.
        if (derivedClassesBox.isEnabled() != available) {
            derivedClassesBox.setSelected(available);
        }
        derivedClassesBox.setEnabled(available);
        if (available) {
            // the checkbox follows the type radio button only while it is available
            SwingLafUtils.bindEnabled(derivedClassesBox, selector);
        }
    }

    public void focusEditor() {
        valueEditor.getComponent().requestFocus();
    }

    /**
     * NULL and NON_NULL need no input and always pass. TO_STRING defers to the string editor's
     * validation. TYPE fails, naming the selector's focus component, when no class is selected.
     */
    public void validateInput() throws ValidationException {
        InputType input = typeSelector.getSelectedValue();
        switch (input) {
            case TO_STRING:
                valueEditor.validate();
                break;
            case TYPE:
                if (referenceSelector.isSelectionEmpty()) {
                    throw new ValidationException(FrontendMessages.getMessage("select.type.alert"),
                            referenceSelector.getFocusComponent());
                }
        }
    }

    public FilterRequest createFilter(int filterId, List<ReferenceChainEntry> candidates) {
        InputType input = typeSelector.getSelectedValue();
        switch (input) {
            case NON_NULL:
            case NULL:
                return FilterRequest.createReferenceFilter(filterId, candidates, input.getOperator());
            case TYPE:
                // Uses only the first selected item; validateInput has already ensured there is
                // one. The class record is then looked up in the host's data source by that id.
                long selectedId = referenceSelector.getSelection().getItems()[0].getId();
                ClassRecord desc;
                desc = (ClassRecord) getHost().getFilter().getClassRegistry().getClassDesc(selectedId);
                assert desc != null;
                return FilterRequest.createTypeFilter(filterId, candidates, desc.getClassName(), referenceSelector.getSelectionMode(), derivedClassesBox.isSelected());
            case TO_STRING:
                // The value is committed from the editor as a string and combined with the chosen
                // operator and the ignore-case flag.
                return FilterRequest.createStringFilter(filterId, candidates, operatorSelector.getSelectedValue(), (String) valueEditor.commitValue(),
                        ignoreCaseBox.isSelected());
            default:
                throw new RuntimeException(input.toString());
        }
    }
}
