/*
 * Swing panel with a box that chooses which items to show, an editable filter box with recent
 * history and a reset button, all routed through actionPerformed. Filter text is split on commas,
 * and each piece becomes a quoted regex Matcher in which * and ? act as wildcards. Subclasses read
 * getMatchers and getSelectedItem in onItemChanged, which refresh calls after every applied
 * filter. Subclasses supply the items, the history model and the item name, and the components are
 * built from the constructor through init unless shouldInit returns false.
 */
package com.zendeno.frontend.filter;

import com.sylanex.widgets.PreferredHistoryModel;
import com.welneria.framework.gui.SwingLafUtils;
import com.sylanex.ui.widgets.HelpLabel;
import com.welneria.framework.util.TextUtils;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.window.common.BaseView;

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

public abstract class FilterPanel<Item extends FilterItem> extends JPanel implements ActionListener {
    /**
     * Matches one * or ? at a time, so each wildcard can be cut out of the quoted literal text.
     */
    private static Pattern WILDCARD_PATTERN = Pattern.compile("\\*|\\?");

    private String filterText = "";
    /**
     * True only during reset, so the action events fired by the combo box setters in clearFilters
     * are ignored instead of re-running the filter.
     */
    private boolean updating = false;

    private BaseView<MainWindow> source;

    private JComboBox itemBox;
    private JComboBox filterBox;
    private JButton resetButton;

    /**
     * One entry per comma-separated filter, or null when the filter text is empty.
     */
    private Matcher matchers[];

    protected FilterPanel(BaseView<MainWindow> source) {
        this.source = source;

        // init runs inside this constructor, so the overrides it calls see subclass fields before
        // their initializers have run.
        if (shouldInit())
            init();
    }

    protected boolean shouldInit() {
        return true;
    }

    protected void init() {
        createComponents();
        layoutComponents();
        addListeners();
    }

    protected abstract PreferredHistoryModel getFilterModel();

    public String getFilterText() {
        return filterText;
    }

    public Matcher[] getMatchers() {
        return matchers;
    }

    public Item getSelectedItem() {
        return (Item) itemBox.getSelectedItem();
    }

    public void setSelectedItem(Item item) {
        itemBox.setSelectedItem(item);
    }

    public void reset() {
        updating = true;
        try {
            clearFilters();
        } finally {
            updating = false;
        }
    }

    protected void clearFilters() {
        filterBox.setSelectedItem("");
        // Index 0 requires getItems to have returned at least one item.
        itemBox.setSelectedIndex(0);
        filterText = "";
        matchers = null;
    }

    public boolean isUpdating() {
        return updating;
    }

    public void setFilterText(String text) {
        filterBox.setSelectedItem(text);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (updating)
            return;

        Object source = e.getSource();
        if (source == resetButton) {
            clearInput();
        } else if (source == filterBox) {
            applyFilter();
            // The history gets the raw input, while the filter and the model entry use the trimmed
            // text.
            getFilterModel().addRecent(getInputText());
        } else if (source == itemBox) {
            onItemChanged();
        }
    }

    protected String getInputText() {
        return (String) filterBox.getSelectedItem();
    }

    protected void clearInput() {
        filterBox.setSelectedItem("");
    }

    public abstract String getItemName();

    protected abstract Item[] getItems();

    protected abstract void onItemChanged();

    protected BaseView getSource() {
        return source;
    }

    protected JComponent getFocusTarget() {
        return source;
    }

    protected void createComponents() {
        filterBox = getFilterModel().createComboBox();
        itemBox = SwingLafUtils.applyComboBoxStyle(new JComboBox<>(getItems()));
        resetButton = new JButton("Reset Filters");
    }

    private void layoutComponents() {
        setLayout(new MigLayout("insets 5"));
        add(new JLabel("Show " + TextUtils.capitalize(getItemName()) + ":"));
        add(itemBox);
        addExtras();
        addNameLabel();
        add(filterBox, "pushx, growx");
        add(new HelpLabel("<html>Enter filters separated by commas. You can use the wildcards * and ?.<br>If you do not use wildcards, a trailing * will be appended automatically."));
        add(resetButton);
    }

    protected void addNameLabel() {
        add(new JLabel("Filter by name: "), "gapleft unrel");
    }

    protected void addExtras() {
    }

    protected void addListeners() {
        itemBox.addActionListener(this);
        filterBox.addActionListener(this);
        resetButton.addActionListener(this);
    }

    protected void applyFilter() {
        MutableComboBoxModel model = (MutableComboBoxModel) filterBox.getModel();

        int numEntries = model.getSize();
        String filterString = getInputText();

        if (filterString == null)
            return;

        filterString = filterString.trim();

        boolean oldEntry = false;

        for (int i = 0; i < numEntries; i++) {
            Object o = model.getElementAt(i);
            if (o.equals(filterString)) {
                oldEntry = true;
                break;
            }
        }

        if (!oldEntry && filterString.length() > 0) {
            model.insertElementAt(filterString, 0);
        }

        filterText = filterString;

        if (filterText.equals("")) {
            matchers = null;
        } else {
            // String.split drops trailing empty pieces, so "a," yields one filter; "a,,b" keeps an
            // empty middle piece, which becomes "*" below and matches any name.
            String[] filters = filterText.split(",");

            matchers = new Matcher[filters.length];

            for (int i = 0; i < filters.length; i++) {
                String filterEx = filters[i].trim();
                // Without wildcards a trailing * is added unless allowsExactMatch holds, so "Foo"
                // turns into "Foo*" and then into the regex \QFoo\E.*\Q\E.
                if (filterEx.indexOf('*') == -1 && filterEx.indexOf('?') == -1 && !allowsExactMatch()) {
                    filterEx = filterEx + "*";
                }

                Matcher wildcardMatcher = WILDCARD_PATTERN.matcher(filterEx);
                StringBuffer sb = new StringBuffer("\\Q");

                while (wildcardMatcher.find()) {
                    // end the quoted part and put a regex "." in front of the wildcard
                    wildcardMatcher.appendReplacement(sb, "\\\\E.$0\\\\Q");
                }

                // appendTail copies the literal text after the last wildcard, and the closing \E
                // ends the quote; for example, "Ba?" becomes \QBa\E.?\Q\E.
                wildcardMatcher.appendTail(sb);
                sb.append("\\E");

                String regex = sb.toString();

                try {
                    // Each Matcher starts on empty input and has to be reset with the text to
                    // test; if compiling fails, that slot stays null.
                    matchers[i] = Pattern.compile(regex).matcher("");
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        }

        // Runs for an empty filter too, so clearing the text also triggers onItemChanged.
        refresh();
    }

    protected boolean allowsExactMatch() {
        return false;
    }

    protected void refresh() {
        onItemChanged();
        getFocusTarget().requestFocus();
    }
}
