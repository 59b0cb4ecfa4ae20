/*
 * Filter input for array contents. It offers an operator combo limited to contains, starts-with,
 * ends-with and equals, and a value editor typed for the array's element type, with a hint naming
 * that type below it. Enter in the editor applies the filter, and buildFilter pairs the chosen
 * operator with the editor's committed value.
 */
package com.zendeno.frontend.heapfilter;

import com.welneria.framework.gui.EnumComboBox;
import com.welneria.framework.gui.HintLabel;
import com.zendeno.core.heap.ReferenceStep;
import com.zendeno.core.source.filter.Operator;
import com.zendeno.core.source.filter.results.FilterResult;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.valueeditor.ArrayValueEditor;
import com.zendeno.frontend.valueeditor.ValueException;

import java.util.EnumSet;
import java.util.List;

import javax.swing.JLabel;

import net.miginfocom.swing.MigLayout;

public class ArrayFilterPanel extends FilterPanel
{
    private static final EnumSet<Operator> OPERATORS = EnumSet.of(
            Operator.CONTAINS,
            Operator.STARTS_WITH,
            Operator.ENDS_WITH,
            Operator.EQUALS
    );

    private FilterTarget elementType;
    private EnumComboBox<Operator> operator;
    private ArrayValueEditor searchField;

    public ArrayFilterPanel(FilterContext filterContext, FilterTarget elementType)
    {
        // Initialization waits until elementType is set, because createComponents builds the
        // editor from it. Initializing in the superclass constructor would see a null element
        // type.
        super(filterContext, false);
        this.elementType = elementType;
        initialize();
    }

    @Override
    protected void createComponents()
    {
        super.createComponents();

        operator = new EnumComboBox<Operator>(OPERATORS);
        searchField = new ArrayValueEditor(elementType);
        addSearchHandler(searchField.getEditorComponent2());
    }

    @Override
    protected void layoutComponents()
    {
        super.layoutComponents();

        // Three columns with wrapping: the label, operator and editor fill the first row, and the
        // hint skips two cells so it lines up under the editor.
        setLayout(new MigLayout("insets 0, wrap", "[][][grow]", "[][]"));
        add(new JLabel(HeapWalkerMessages.getString("array.label")));
        add(operator);
        add(searchField.getEditorComponent2(), "growx");
        HintLabel labelField = new HintLabel(elementType.getLabel());
        labelField.applyStyle();
        add(labelField, "skip 2, growx");
    }

    @Override
    public void validateInput() throws ValueException
    {
        searchField.validate();
    }

    @Override
    public void requestInitialFocus()
    {
        searchField.getEditorComponent2().requestFocus();
    }

    @Override
    public FilterResult buildFilter(int index, List<ReferenceStep> path)
    {
        return FilterResult.create(index, path, operator.getSelectedValue(), searchField.getCommittedValue());
    }
}
