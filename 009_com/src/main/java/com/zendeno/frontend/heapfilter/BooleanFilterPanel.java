/*
 * Lets the user filter heap values by a boolean constant: a two-entry combo box sits inside a
 * localized sentence, and its selected Boolean becomes the filter value. Components are built and
 * laid out during construction, because the superclass is told to initialize at once, and
 * buildFilter later reads the current choice.
 */
package com.zendeno.frontend.heapfilter;

import com.welneria.framework.gui.EnumComboBox;
import com.zendeno.core.heap.ReferenceStep;
import com.zendeno.core.source.filter.results.FilterResult;
import com.zendeno.frontend.statistics.CalculatePanel;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.valueeditor.ValueException;

import java.util.List;

import javax.swing.JLabel;

import net.miginfocom.swing.MigLayout;

public class BooleanFilterPanel extends FilterPanel
{
    private EnumComboBox<BooleanOption> valueChooser;

    public BooleanFilterPanel(FilterContext filterContext)
    {
        super(filterContext, true);
    }

    @Override
    protected void createComponents()
    {
        super.createComponents();
        valueChooser = new EnumComboBox<BooleanOption>(BooleanOption.values());
    }

    @Override
    protected void layoutComponents()
    {
        super.layoutComponents();

        setLayout(new MigLayout("insets 0", "[][]"));
        // The message holds a "*" token that marks where the combo box goes. The text before and
        // after it become labels on either side, so the three components read as one sentence.
        String s = HeapWalkerMessages.getString("boolean.value.is.label", "*");
        add(new JLabel(CalculatePanel.getTextBeforeToken(s)));
        add(valueChooser);
        add(new JLabel(CalculatePanel.getTextAfterToken(s)));
    }

    @Override
    public void validateInput() throws ValueException
    {
    }

    @Override
    public void requestInitialFocus()
    {
        valueChooser.requestFocus();
    }

    @Override
    public FilterResult buildFilter(int index, List<ReferenceStep> path)
    {
        // Passes Boolean.TRUE or Boolean.FALSE from the chosen option.
        return FilterResult.create(index, path, valueChooser.getSelectedValue().getValue());
    }

    private static enum BooleanOption
    {
        /**
         * The label is what the combo box shows, through toString.
         */
        TRUE("True", Boolean.TRUE),
        FALSE("False", Boolean.FALSE);

        private final String label;
        private final Boolean value;

        BooleanOption(String label, Boolean value)
        {
            this.label = label;
            this.value = value;
        }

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
}
