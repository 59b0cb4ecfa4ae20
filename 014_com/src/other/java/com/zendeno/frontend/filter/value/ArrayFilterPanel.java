/*
 * Panel for filtering array content: the user picks an operator and enters array elements in a
 * format that depends on the element type. Construction passes false to the base class and runs
 * initialize() itself only after storing the value type, because createComponents and
 * layoutComponents both read that type. checkInput() delegates validation to the array editor, and
 * createFilter() pairs the chosen operator with the editor's value.
 */
package com.zendeno.frontend.filter.value;

import com.welneria.framework.gui.EnumComboBox;
import com.welneria.framework.gui.PlainTextArea;
import com.zendeno.core.calltree.NamedReference;
import com.zendeno.core.recording.FilterType;
import com.zendeno.core.messages.EvaluationRequest;
import com.zendeno.frontend.filter.value.editor.ArrayValueEditor;
import com.zendeno.frontend.filter.value.editor.ValueEditException;

import java.util.EnumSet;
import java.util.List;

import javax.swing.JLabel;

import net.miginfocom.swing.MigLayout;

public class ArrayFilterPanel extends FilterPanel{

    private ValueType valueType;

    private EnumComboBox<FilterType> operatorBox;

    private ArrayValueEditor arrayEditor;

    /**
     * Array operators; REGEXP is left out here, unlike the string match panel.
     */
    private static final EnumSet<FilterType> matchTypes = EnumSet.of(FilterType.CONTAINS, FilterType.STARTS_WITH,
            FilterType.ENDS_WITH, FilterType.EQUALS);

    public ArrayFilterPanel(FilterHost owner, ValueType type) {
        super(owner, false);
        valueType = type;
        // Must come after the assignment above; initializing in the super constructor would build
        // the editor and hint with a null value type.
        initialize();
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        operatorBox = new EnumComboBox<>(matchTypes);
        arrayEditor = new ArrayValueEditor(valueType);
        addHelpLink(arrayEditor.getComponent());
    }

    @Override
    protected void layoutComponents() {
        super.layoutComponents();
        // Three columns (label, operator, growing editor) on two rows; the second row holds the
        // format hint.
        setLayout(new MigLayout("insets 0, wrap", "[][][grow]", "[][]"));
        add(new JLabel("Array "));
        add(operatorBox);
        add(arrayEditor.getComponent(), "growx");

        PlainTextArea hint = new PlainTextArea("Please enter " + valueType.getExpectedFormat());
        hint.applyHintStyle();
        // Skipping two cells places the hint under the editor column rather than under the label.
        add(hint, "skip 2, growx");
    }

    @Override
    public void checkInput() throws ValueEditException {
        arrayEditor.validate();
    }

    @Override
    public void focusInput() {
        arrayEditor.getComponent().requestFocus();
    }

    @Override
    public EvaluationRequest createFilter(int messageId, List<NamedReference> filters) {
        // takeValue is read only here, after checkInput has validated the editor through
        // canConfirm in the dialog.
        return EvaluationRequest.createArrayFilter(messageId, filters, operatorBox.getSelectedValue(), arrayEditor.takeValue());
    }
}
