/*
 * A filter bar with a type combo box, an editable name combo box and a reset button; subclasses
 * react to filter changes through `onFilterChanged`. Entered name text is split on commas into
 * wildcard patterns, compiled into matchers and remembered in a history shared by all panels of
 * the same session. History changes are copied into the session's view settings and saved. Two
 * `updating` flags, one on the panel and one on the shared history, suppress action events while
 * this code changes the combo boxes itself.
 */
package com.zendeno.frontend.ui.views;

import com.toolkit.gui.util.ComboBoxSupport;
import com.toolkit.gui.util.HistoryComboBoxModel;
import com.zendeno.frontend.framework.view.DataView;
import com.zendeno.frontend.app.SessionManager;
import com.zendeno.frontend.ProfilingSession;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public abstract class FilterPanel extends JPanel implements ActionListener
{
    /**
     * Matches each single `*` or `?` so it can be turned into a regex wildcard.
     */
    private static Pattern wildcardPattern = Pattern.compile("\\*|\\?");

    /**
     * One history per session. The weak keys let a session's history be collected once nothing
     * else holds the session.
     */
    private static WeakHashMap<ProfilingSession, FilterHistory> historiesByOwner = new WeakHashMap<ProfilingSession, FilterHistory>();

    /**
     * Creates the session's history if it is missing, then replaces its items. Combo events fired
     * during the replacement are ignored because the history's `updating` flag is set.
     */
    public static void setHistory(List<String> history, ProfilingSession session)
    {
        FilterHistory filterHistory = historiesByOwner.get(session);
        if (filterHistory == null)
        {
            filterHistory = new FilterHistory();
            historiesByOwner.put(session, filterHistory);
        }
        filterHistory.setItems(history);
    }

    private HistoryComboBoxModel historyModel;

    private String filterText = "";
    /**
     * Null means no name filter. Otherwise it holds one matcher per comma-separated pattern, and
     * an entry is null if its pattern failed to compile.
     */
    private Matcher[] matchers;

    private boolean updating = false;

    private JComboBox typeCombo;
    private JComboBox nameCombo;
    private JButton resetButton;

    private DataView<ProfilingSession> source;

    /**
     * The history must exist before `getHistory` is used below. Listeners are added last, so
     * building and laying out the combo boxes fires no handled events.
     */
    protected FilterPanel(DataView<ProfilingSession> source)
    {
        this.source = source;

        ProfilingSession session = source.getSession();
        if (!historiesByOwner.containsKey(session))
        {
            historiesByOwner.put(session, new FilterHistory());
        }

        historyModel = new HistoryComboBoxModel(getHistory().items);

        createComponents();
        layoutComponents();
        addListeners();
    }

    public String getFilterText()
    {
        return filterText;
    }

    public Matcher[] getMatchers()
    {
        return matchers;
    }

    public int getSelectedIndex()
    {
        return typeCombo.getSelectedIndex();
    }

    public String getSelectedType()
    {
        return typeCombo.getSelectedItem().toString();
    }

    /**
     * Clears both filters with events suppressed, so `onFilterChanged` is not called here.
     */
    public void resetFilters()
    {
        updating = true;
        try
        {
            historyModel.setSelectedItem("");
            typeCombo.setSelectedIndex(0);
            filterText = "";
            matchers = null;
        }
        finally
        {
            updating = false;
        }
    }

    public void actionPerformed(ActionEvent e)
    {
        // Events are ignored while this panel or any panel sharing the history is changing the
        // combo boxes.
        if (updating || getHistory().updating)
        {
            return;
        }

        Object source = e.getSource();
        if (source == resetButton)
        {
            clearNameFilter();
        }
        else if (source == nameCombo)
        {
            applyNameFilter();
            // The history is copied to the settings even when `applyNameFilter` returned early
            // because the text was unchanged.
            updateHistory();
        }
        else if (source == typeCombo)
        {
            onFilterChanged();
        }
    }

    private FilterHistory getHistory()
    {
        return historiesByOwner.get(source.getSession());
    }


    protected void clearNameFilter()
    {
        nameCombo.setSelectedItem("");
    }

    protected abstract String getTypeLabel();

    protected abstract String[] getTypeOptions();

    protected abstract void onFilterChanged();

    protected DataView getSource()
    {
        return source;
    }

    protected JComponent getSourceComponent()
    {
        return source;
    }

    protected void createComponents()
    {
        nameCombo = new JComboBox(historyModel);
        nameCombo.setEditable(true);
        // Removing an entry from the drop-down list also stores the shortened history.
        ComboBoxSupport.addRemovalListener(nameCombo, new ComboBoxSupport.RemovalListener()
        {
            public void itemRemoved(int index)
            {
                updateHistory();
            }
        });

        // Options are shown in the order `getTypeOptions` returns them; `resetFilters` selects
        // index 0.
        typeCombo = new JComboBox(getTypeOptions());

        resetButton = new JButton("Reset Filters");
    }

    private void layoutComponents()
    {
        setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(3, 3, 3, 0);
        c.gridx = GridBagConstraints.RELATIVE;
        c.anchor = GridBagConstraints.WEST;
        // Laid out left to right: type label, type combo, gap, any extra controls, name label,
        // name combo (the only part that takes extra width), reset button.
        add(new JLabel("Show " + getTypeLabel() + ": "), c);
        add(typeCombo, c);
        add(Box.createHorizontalStrut(3), c);
        addExtraControls(c);
        add(new JLabel("Filter by name: "), c);
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1;
        add(nameCombo, c);
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0;
        add(resetButton, c);
        c.insets.left = 0;
        c.insets.right = 3;
    }

    protected void addExtraControls(GridBagConstraints c)
    {
    }

    protected void addListeners()
    {
        nameCombo.addActionListener(this);
        typeCombo.addActionListener(this);
        resetButton.addActionListener(this);
    }

    private void applyNameFilter()
    {
        // The size is read before any insertion, so the search below covers only the existing
        // entries.
        int count = historyModel.getSize();
        String filterTextOrNull = (String) nameCombo.getSelectedItem();
        if (filterTextOrNull == null)
        {
            return;
        }

        String newFilterText = filterTextOrNull.trim();

        // Text that is unchanged after trimming does not re-filter and does not add to the
        // history.
        if (filterText.equals(newFilterText))
        {
            return;
        }

        boolean found = false;
        for (int i = 0; i < count; i++)
        {
            if (historyModel.getElementAt(i).equals(newFilterText))
            {
                found = true;
                break;
            }
        }
        if (!found)
        {
            // New non-empty text goes to the top of the history; text already in it is not added
            // again.
            if (newFilterText.length() > 0)
            {
                historyModel.insertElementAt(newFilterText, 0);
            }
        }

        filterText = newFilterText;
        if (filterText.equals(""))
        {
            matchers = null;
        }
        else
        {
            String[] filters = filterText.split(",");
            matchers = new Matcher[filters.length];
            for (int i = 0; i < filters.length; i++)
            {
                String filter = filters[i].trim();
                // Text with no wildcard becomes a prefix match: "foo" becomes "foo*".
                if (filter.indexOf('*') == -1 && filter.indexOf('?') == -1)
                {
                    filter = filter + "*";
                }

                // Literal runs are quoted and each wildcard becomes `.` plus the wildcard. "foo*"
                // becomes `\Qfoo\E.*\Q\E` and "Bar?" becomes `\QBar\E.\Q\E`. An empty piece such
                // as the one in "a,,b" becomes "*" and matches every name.
                Matcher m = wildcardPattern.matcher(filter);
                StringBuffer sb = new StringBuffer("\\Q");
                while (m.find())
                {
                    m.appendReplacement(sb, "\\\\E.$0\\\\Q");
                }
                m.appendTail(sb);
                sb.append("\\E");
                filter = sb.toString();

                try
                {
                    // Each matcher is built over an empty string, so its input must be reset
                    // before it is used. Matching is case-sensitive.
                    matchers[i] = Pattern.compile(filter).matcher("");
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }

        onFilterChanged();
        // Focus goes back to the source view after the filter is applied.
        getSourceComponent().requestFocus();
    }

    private void updateHistory()
    {
        // The shared history's current items are copied into a plain list of strings for the
        // settings.
        DefaultComboBoxModel model = getHistory().items;
        List<String> h2 = new ArrayList<String>();
        int count = model.getSize();
        for (int i = 0; i < count; i++)
        {
            h2.add((String) model.getElementAt(i));
        }
        // The session manager is saved only when the settings call returns true.
        if (source.getSession().getSettings().getViewSettings().setFilterHistory(h2))
        {
            SessionManager.getInstance().save();
        }
    }

    /**
     * A session's shared history list. Its `updating` flag is read by every panel's
     * `actionPerformed`.
     */
    private static class FilterHistory
    {
        private DefaultComboBoxModel items = new DefaultComboBoxModel();
        private boolean updating = false;

        public void setItems(List<String> items)
        {
            updating = true;
            try
            {
                this.items.removeAllElements();
                for (String item : items)
                {
                    this.items.addElement(item);
                }
            }
            finally
            {
                // The flag is reset even if rebuilding the list throws, so events are not blocked
                // for good.
                updating = false;
            }
        }
    }
}
