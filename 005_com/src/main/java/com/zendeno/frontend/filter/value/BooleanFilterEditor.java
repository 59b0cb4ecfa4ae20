package com.zendeno.frontend.filter.value;

import com.welneria.framework.gui.EnumComboPanel;
import com.zendeno.core.request.params.ValueExpressionMessage;
import com.zendeno.core.model.TraversalOrder;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.filter.value.editor.ValidationException;

import java.util.List;

import javax.swing.JLabel;

import net.miginfocom.swing.MigLayout;

/**
 * Editor for boolean filters.
 */
public class BooleanFilterEditor extends FilterEditorBase
{
    /**
     * Defines the boolean values.
     */
    private enum BooleanValue
    {
        /**
         * Value for <em>true</em>.
         */
        TRUE("True", Boolean.TRUE),
        
        /**
         * Value for <em>false</em>.
         */
        FALSE("False", Boolean.FALSE);
        
        /**
         * These labels are fixed text and do not come from HeapWalkerMessages.
         */
        private final String label;
        
        private final Boolean value;

        /**
         * Constructs a new {@code BooleanValue} instance.
         *
         * @param labelText the label for the constant
         * @param value the actual data value for the constant
         */
        private BooleanValue(String labelText, Boolean value)
        {
            label = labelText;
            this.value = value;
        }

        /**
         * Gets the data value for this constant.
         *
         * @return the value
         */
        public Boolean getValue()
        {
            return value;
        }

        @Override
        public String toString()
        {
            return label;
        }
    }

    private EnumComboPanel<BooleanValue> valueSelector;

    /**
     * Constructs a new {@code BooleanFilterEditor} instance.
     *
     * @param owner the owner of the new instance
     */
    public BooleanFilterEditor(FilterHost owner)
    {
        // Safe to initialize in the base constructor because initComponents uses no field set by
        // this constructor.
        super(owner, true);
    }

    @Override
    protected void initComponents()
    {
        super.initComponents();

        // The combo lists the constants in declaration order: TRUE, then FALSE.
        valueSelector = new EnumComboPanel<BooleanValue>(BooleanValue.values());
    }

    @Override
    protected void layoutComponents()
    {
        super.layoutComponents();

        setLayout(new MigLayout("insets 0", "[][]"));
        add(new JLabel(HeapWalkerMessages.getString("boolean.value.is.prefix")));
        add(valueSelector);
    }

    /**
     * Both choices offered are valid filter values, so nothing can be rejected.
     */
    @Override
    public void validateInput() throws ValidationException
    {
        // nothing to do
    }

    @Override
    public void focusEditor()
    {
        valueSelector.requestFocus();
    }

    @Override
    public ValueExpressionMessage buildFilter(int targetIndex, List<TraversalOrder> traversalOrders)
    {
        // The selected constant is unwrapped to its Boolean before it goes into the filter.
        return ValueExpressionMessage.createBooleanFilter(targetIndex, traversalOrders,
                valueSelector.getSelectedValue().getValue());
    }
}
