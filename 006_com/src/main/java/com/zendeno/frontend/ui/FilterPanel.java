/*
 * Abstract Swing bar where the user picks an item type and types a comma-separated name filter.
 * The text becomes compiled wildcard matchers, which subclasses read through getMatchers. Unless
 * shouldInitialize returns false, the constructor builds, lays out and wires the components, so
 * overrides called from there run before the subclass's own field initializers. All three
 * components send their events to actionPerformed, which ignores them while resetSilently has the
 * updating flag set. An edit in the filter combo runs applyFilter, which updates the history,
 * filterText and the matchers; refocus then calls onTypeChanged so the subclass can filter again.
 */
package com.zendeno.frontend.ui;

import com.welneria.framework.gui.Edge;
import com.welneria.framework.gui.HistoryComboBoxModel;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.TooltipLabel;
import com.welneria.framework.platform.StringUtils;
import com.zendeno.frontend.export.BaseViewPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.MutableComboBoxModel;

import net.miginfocom.swing.MigLayout;

public abstract class FilterPanel extends JPanel implements ActionListener
{
    /**
     * Matches a single * or ? so that each wildcard can be replaced in place.
     */
    private static Pattern WILDCARD_PATTERN = Pattern.compile("\\*|\\?");

    /**
     * Last applied filter, trimmed; an empty string means no filter.
     */
    private String filterText = "";
    /**
     * Set during resetSilently so the combo box events that clearing fires are ignored.
     */
    private boolean updating = false;
    private BaseViewPanel owner;
    private JComboBox typeCombo;
    private JComboBox filterCombo;
    private JButton resetButton;
    /**
     * One matcher per comma-separated filter, or null when no filter is active. An entry stays
     * null if its pattern failed to compile.
     */
    private Matcher[] matchers;

    protected FilterPanel(BaseViewPanel owner)
    {
        this.owner = owner;
        if (shouldInitialize()) initialize();
    }

    /**
     * A subclass returns false to skip building components in the constructor and then calls
     * initialize itself.
     */
    protected boolean shouldInitialize()
    {
        return true;
    }

    protected void initialize()
    {
        // Layout adds the components that createComponents made. Listeners are attached last, so
        // building the UI fires no filter actions.
        createComponents();
        layoutComponents();
        addListeners();
    }

    protected abstract HistoryComboBoxModel getFilterModel();

    public String getFilterText()
    {
        return filterText;
    }

    public Matcher[] getMatchers()
    {
        return matchers;
    }

    public FilterItem getSelectedType()
    {
        return (FilterItem)typeCombo.getSelectedItem();
    }

    public void setSelectedType(FilterItem type)
    {
        typeCombo.setSelectedItem(type);
    }

    /**
     * Clears the filter without running applyFilter or onTypeChanged; the finally block resets the
     * flag even if clearing throws.
     */
    public void resetSilently()
    {
        updating = true;

        try
        {
            clearFilters();
        }
        finally
        {
            updating = false;
        }
    }

    /**
     * Requires getTypes to have returned at least one item, since index 0 is selected.
     */
    protected void clearFilters()
    {
        filterCombo.setSelectedItem("");
        typeCombo.setSelectedIndex(0);
        filterText = "";
        matchers = null;
    }

    public boolean isUpdating()
    {
        return updating;
    }

    /**
     * JComboBox.setSelectedItem fires an action event, so outside resetSilently this applies the
     * filter through actionPerformed. The reset button clears the matchers the same way, through
     * clearFilterInput.
     */
    public void setFilterText(String filter)
    {
        filterCombo.setSelectedItem(filter);
    }

    /**
     * For the filter combo, the raw input is added to the history model after the filter is
     * applied.
     */
    public void actionPerformed(ActionEvent e)
    {
        if (updating) return;

        Object source = e.getSource();
        if (source == resetButton)
        {
            clearFilterInput();
        }
        else if (source == filterCombo)
        {
            applyFilter();
            getFilterModel().addHistory(getFilterInput());
        }
        else if (source == typeCombo)
        {
            onTypeChanged();
        }
    }

    /**
     * Returns null when nothing is selected; applyFilter handles that case.
     */
    protected String getFilterInput()
    {
        return (String)filterCombo.getSelectedItem();
    }

    protected void clearFilterInput()
    {
        filterCombo.setSelectedItem("");
    }

    public abstract String getItemName();

    protected abstract FilterItem[] getTypes();

    protected abstract void onTypeChanged();

    protected BaseViewPanel getOwner()
    {
        return owner;
    }

    /**
     * Component that receives focus after each filter change; subclasses may override it.
     */
    protected JComponent getFocusTarget()
    {
        return owner;
    }

    protected void createComponents()
    {
        // getFilterModel and getTypes are abstract, and they are called here during the
        // constructor when shouldInitialize is true.
        filterCombo = getFilterModel().createComboBox();
        typeCombo = SwingUtils.setMacPopDown(new JComboBox(getTypes()));
        resetButton = new JButton("Reset Filters");
    }

    private void layoutComponents()
    {
        setLayout(new MigLayout(SwingUtils.smallInsetsSpec(Edge.TOP)));
        add(new JLabel("Show " + StringUtils.uncapitalize(getItemName()) + ":"));
        add(typeCombo, "wmin 20");
        // Hook for subclasses to insert components between the type combo and the filter label.
        addExtras();
        addFilterLabel();
        add(filterCombo, "pushx, growx, wmin 20");
        add(new TooltipLabel("<html>Enter filters separated by commas. " +
                "You can use the wildcards * and ?.<br>If you do not use " +
                "wildcards, a trailing * will be appended automatically."));
        add(resetButton);
    }

    protected void addFilterLabel()
    {
        add(new JLabel("Filter by name: "), "gapleft unrel");
    }

    protected void addExtras()
    {
    }

    protected void addListeners()
    {
        typeCombo.addActionListener(this);
        filterCombo.addActionListener(this);
        resetButton.addActionListener(this);
    }

    protected void applyFilter()
    {
        /*
        Check whether the same filter has been used before to avoid
        duplicate entries in the filter history.
         */
        
        MutableComboBoxModel mcbm = (MutableComboBoxModel)filterCombo.getModel();
        boolean alreadyExists = false;
        int size = mcbm.getSize();
        // Null input only refocuses and keeps the previous filter. Otherwise the trimmed text goes
        // to the front of the combo list if it is new and non-empty, becomes filterText, and is
        // split on commas into one matcher per item.
        String field = getFilterInput();
        if (field == null)
        {
            refocus();
            return;
        }
        String filter = field.trim();
        for (int i=0; i<size; i++)
        {
            // Uses equals, so an entry that differs only in case counts as new.
            if (mcbm.getElementAt(i).equals(filter))
            {
                alreadyExists = true;
                break;
            }
        }

        if (!alreadyExists && filter.length() > 0)
        {
            //add it to the filter history
            mcbm.insertElementAt(filter, 0);
        }
        filterText = filter;
        
        if (filterText.equals("")) matchers = null;
        else
        {
            // Example: the input "Foo, b?r" gives the items "Foo" and "b?r". The first has no
            // wildcard, so it becomes "Foo*" unless exact matches are allowed.
            String[] items = filterText.split(",");
            matchers = new Matcher[items.length];
            for (int i=0; i<items.length; i++)
            {
                String pattern = items[i].trim();
                if (pattern.indexOf('*') == -1 && pattern.indexOf('?') == -1
                         && !isExactMatchAllowed())                   
                    pattern = pattern + "*"; 

                // quote the literal text and turn each wildcard into a regex part
                Matcher wildcardMatcher = WILDCARD_PATTERN.matcher(pattern);
                // Example: Foo* becomes \QFoo\E.*\Q\E and b?r becomes \Qb\E.?\Qr\E. The literal
                // text is quoted, and each wildcard is put after a dot outside the quoting.
                StringBuffer sb = new StringBuffer("\\Q");

                while (wildcardMatcher.find())
                {
                    wildcardMatcher.appendReplacement(sb, "\\\\E.$0\\\\Q");
                }
                wildcardMatcher.appendTail(sb);
                sb.append("\\E");
                pattern = sb.toString();

                try
                {
                    Pattern regexPattern = Pattern.compile(pattern);
                    // Each matcher starts on an empty string, so code that uses it resets it with
                    // the text to test.
                    matchers[i] = regexPattern.matcher("");
                }
                catch (Exception ex)
                {
                    // A pattern that fails to compile is printed, and its slot is left null.
                    ex.printStackTrace();
                }
            }
        }

        refocus();
    }

    /**
     * A subclass returns true to keep a filter without wildcards as an exact pattern instead of
     * appending *.
     */
    protected boolean isExactMatchAllowed()
    {
        return false;
    }

    /**
     * Runs onTypeChanged so the subclass applies the current type and matchers again, then moves
     * focus to getFocusTarget.
     */
    protected void refocus()
    {
        onTypeChanged();
        getFocusTarget().requestFocus();
    }
}
