/*
 * Numeric editor with an operator combo box and two spinners. The second spinner is visible only
 * for BETWEEN. Subclasses set the value type, how values compare, the spinner model, how the upper
 * bound steps up, and how a range becomes a filter. Controls are built in createAddButton, placed
 * in addExtraControls and synced in initLayout, and that order holds because updateToSpinner reads
 * all three controls.
 */
package com.zendeno.frontend.filter.panel2;

import com.welneria.framework.filter.ComparisonType;
import com.welneria.framework.gui.EdtRunner;
import com.welneria.framework.gui.EnumComboBox;
import com.zendeno.frontend.Resources;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.result.table.Column;

import java.awt.Component;
import java.text.ParseException;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

public abstract class NumericFilterEditor<T, V extends Number> extends BaseFilterPanel<T>
{
    public static final String NUMBER_MODE_DROP_DOWN = "numberModeDropDown";
    public static final String SPINNER_FROM = "spinnerFrom";
    public static final String SPINNER_TO = "spinnerTo";

    private EnumComboBox<ComparisonType> modeSelector;

    private JSpinner fromSpinner;

    private JSpinner toSpinner;

    public NumericFilterEditor(FilterHost<T> host, Column<T> filter)
    {
        super(host, filter);
    }

    protected abstract V toValue(Number value);

    protected abstract int compareValues(V one, V two);

    protected abstract SpinnerNumberModel createSpinnerModel(int value);

    protected abstract V nextValue(V current);

    /**
     * The operator is selected before the values are checked, so a rejected call still changes the
     * mode. BETWEEN needs two numbers and puts the smaller one in the from spinner, so [10, 3]
     * becomes from 3 and to 10. Every other operator needs exactly one number and sets only the
     * from spinner.
     */
    @Override
    protected boolean applyValues(ComparisonType operator, List<Object> values)
    {
        if (values.isEmpty())
        {
            return false;
        }
        modeSelector.setSelectedValue(operator);
        Object value = values.getFirst();
        if (!(value instanceof Number))
        {
            return false;
        }
        V min = toValue((Number) value);
        if (operator == ComparisonType.BETWEEN)
        {
            if (values.size() != 2)
            {
                return false;
            }
            value = values.get(1);
            if (!(value instanceof Number))
            {
                return false;
            }
            V max = toValue((Number) value);

            if (compareValues(max, min) > 0)
            {
                fromSpinner.setValue(min);
                toSpinner.setValue(max);
            }
            else
            {
                fromSpinner.setValue(max);
                toSpinner.setValue(min);
            }
        }
        else if (values.size() != 1)
        {
            return false;
        }
        else
        {
            fromSpinner.setValue(min);
        }
        return true;
    }

    @Override
    protected void createAddButton()
    {
        super.createAddButton();
        modeSelector = addEditor(new EnumComboBox<>(ComparisonType.values()));
        modeSelector.setName(NUMBER_MODE_DROP_DOWN);
        // The default mode GREATER_THAN_OR_EQUAL keeps the second spinner hidden at first.
        modeSelector.setSelectedValue(ComparisonType.GREATER_THAN_OR_EQUAL);
        modeSelector.addSelectionListener(event -> updateToSpinner());
        // The start values are also the minimums, so from stays at 0 or more and to at 1 or more.
        fromSpinner = createSpinner(0, SPINNER_FROM);
        toSpinner = createSpinner(1, SPINNER_TO);
    }

    @Override
    protected void addExtraControls()
    {
        add(modeSelector);
        add(fromSpinner);
        add(EdtRunner.labelFor((Component) new JLabel(HeapWalkerMessages.getString("range.infix")), (JComponent) toSpinner), "hidemode 3");
        add(toSpinner, "hidemode 3");
    }

    @Override
    protected void initLayout()
    {
        super.initLayout();
        // Runs after the base layout so the visibility of the second spinner matches the initial
        // mode.
        updateToSpinner();
    }

    /**
     * For BETWEEN with to below from, a message is shown and no filter is added. For
     * LESS_THAN_OR_EQUAL the from value is passed as both bounds. Every other mode passes from and
     * to as they stand.
     */
    @Override
    protected void commit()
    {
        V min = readSpinner(fromSpinner);
        V max = readSpinner(toSpinner);
        ComparisonType mode = modeSelector.getSelectedValue();
        if (mode == ComparisonType.BETWEEN && compareValues(max, min) < 0)
        {
            Resources.showMessage(this,
                        com.zendeno.frontend.FrontendMessages.getMessage("inverse.range.message"),
                        null,
                        2);
        }
        else
        {
            applyRange(min, mode == ComparisonType.LESS_THAN_OR_EQUAL ? min : max, mode);
        }
    }

    protected abstract void applyRange(V min, V max, ComparisonType mode);

    /**
     * Called when the mode changes. In BETWEEN mode, a to value not above from is raised to from's
     * next value, for example from 5 and to 5 gives to 6.
     */
    private void updateToSpinner()
    {
        boolean enable = modeSelector.getSelectedValue() == ComparisonType.BETWEEN;
        toSpinner.setVisible(enable);
        if (enable && compareValues(readSpinner(toSpinner), readSpinner(fromSpinner)) <= 0)
        {
            toSpinner.setValue(nextValue(readSpinner(fromSpinner)));
        }
    }

    private JSpinner createSpinner(int value, String name)
    {
        TextSpinner spinner = newSpinner(value);
        spinner.setName(name);
        // On Enter, the typed text is committed into the spinner first, so commit reads what is on
        // screen.
        return addEditorWithAction(spinner, TextSpinner::commitText);
    }

    protected TextSpinner newSpinner(int value)
    {
        return new TextSpinner(createSpinnerModel(value));
    }

    private V readSpinner(JSpinner spinner)
    {
        return toValue((Number) spinner.getValue());
    }

    protected static class TextSpinner extends JSpinner
    {
        /**
         * The text field is six columns wide and carries a client property that asks the look and
         * feel to select all text on focus.
         */
        public TextSpinner(SpinnerNumberModel model)
        {
            super(model);
            JFormattedTextField textField = getTextField2();
            textField.setColumns(6);
            textField.putClientProperty("JTextField.selectAllOnFocusPolicy", "always");
        }

        /**
         * Text that does not parse leaves the spinner's previous value in place.
         */
        public void commitText()
        {
            try
            {
                getTextField2().commitEdit();
            }
            catch (ParseException ignore)
            {
                // Leave value unchanged.
            }
        }

        public JFormattedTextField getTextField2()
        {
            return ((JSpinner.DefaultEditor) getEditor()).getTextField();
        }
    }
}
