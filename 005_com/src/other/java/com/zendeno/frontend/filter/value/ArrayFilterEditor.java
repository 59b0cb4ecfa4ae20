/*
 * Edits a filter on array contents: an operator picked in a combo box is applied to a value
 * entered in an ArrayValueEditor for the given element type, and a hint line appears below the
 * field. Construction is split so that elementType is set before the components are built.
 */
package com.zendeno.frontend.filter.value;

import com.welneria.framework.gui.EnumComboPanel;
import com.welneria.framework.gui.MessageLabel;
import com.zendeno.core.calltree.request.FilterType;
import com.zendeno.core.request.params.ValueExpressionMessage;
import com.zendeno.core.model.TraversalOrder;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.filter.value.editor.ArrayValueEditor;
import com.zendeno.frontend.filter.value.editor.ValidationException;

import java.util.EnumSet;
import java.util.List;

import javax.swing.JLabel;

import net.miginfocom.swing.MigLayout;

/**
 * Value editor for filters on arrays.
 */
public class ArrayFilterEditor extends FilterEditorBase
{
    /**
     * Unlike the object editor's string operators, REGEXP is not offered for arrays.
     */
    private static final EnumSet<FilterType> ARRAY_OPERATORS =
            EnumSet.of(FilterType.CONTAINS, FilterType.STARTS_WITH, FilterType.ENDS_WITH, FilterType.EQUALS);
    
    private ValueType elementType;

    private EnumComboPanel<FilterType> operatorSelector;

    private ArrayValueEditor valueEditor;

    /**
     * Constructs a new {@code ArrayFilterEditor} instance.
     *
     * @param owner the dialog that owns the editor
     * @param elementType the type of array elements
     */
    public ArrayFilterEditor(FilterHost owner, ValueType elementType)
    {
        // Passing false defers initialize(); initComponents needs elementType, which is still null
        // while the superclass constructor runs.
        super(owner, false);
        this.elementType = elementType;
        initialize();
    }

    @Override
    protected void initComponents()
    {
        super.initComponents();

        operatorSelector = new EnumComboPanel<FilterType>(ARRAY_OPERATORS);
        valueEditor = new ArrayValueEditor(elementType);
        addWithAction(valueEditor.getComponent());
    }

    @Override
    protected void layoutComponents()
    {
        super.layoutComponents();

        setLayout(new MigLayout("insets 0, wrap", "[][][grow]", "[][]"));
        add(new JLabel(HeapWalkerMessages.getString("array.label")));
        add(operatorSelector);
        add(valueEditor.getComponent(), "growx");
        MessageLabel contentTypeNote = new MessageLabel(elementType.getPrompt());
        contentTypeNote.applyHintStyle();
        // skip 2 leaves the label and operator cells empty, so the element type's prompt sits
        // under the value field.
        add(contentTypeNote, "skip 2, growx");
    }

    @Override
    public void validateInput() throws ValidationException
    {
        // Validation is left to the value editor, and buildFilter reads the value from the same
        // editor.
        valueEditor.validate();
    }

    @Override
    public void focusEditor()
    {
        valueEditor.getComponent().requestFocus();
    }

    @Override
    public ValueExpressionMessage buildFilter(int targetIndex, List<TraversalOrder> traversalOrders)
    {
        return ValueExpressionMessage.createArrayFilter(targetIndex, traversalOrders,
                                          operatorSelector.getSelectedValue(),
                                          valueEditor.getValue());
    }
}
