/*
 * Builds a filter row with a drop-down of filterable columns and a card panel that shows the
 * editor for the chosen entry. The leading null entry stands for a text search across all text
 * columns. The constructor creates components, lays them out, wires the listener and then calls
 * rebuildFilters, which needs the card panel and drop-down to exist already. Editors are cached by
 * column class and key, so a rebuild reuses an existing editor and keeps what the user typed in
 * it. Finished filters are handed on to the FilterView.
 */
package com.zendeno.frontend.filter.panel;

import com.welneria.framework.filter.TextFilterOptions;
import com.welneria.framework.gui.ComboBox;
import com.welneria.framework.gui.Edge;
import com.welneria.framework.gui.EdtRunner;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.result.table.Column;
import com.zendeno.frontend.filter.panel2.FilterEditor;
import com.zendeno.frontend.filter.panel2.FilterHost;
import com.zendeno.frontend.filter.panel2.TextFilterPanel;
import com.zendeno.frontend.filter.model.AbstractTextFilter;
import com.zendeno.frontend.filter.model.AllTextColumnsFilter;
import com.zendeno.frontend.filter.model.PhaseFilter;

import java.awt.CardLayout;
import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public abstract class ColumnFilterPanel<T> extends JPanel implements FilterHost<T>, FilterPanelHost
{
    /**
     * Component names, so the drop-down and the panel can be located by name.
     */
    public static final String COLUMNS_DROP_DOWN = "columnsDropDown";
    public static final String ROW_FILTER_SELECTOR = "rowFilterSelector";
    /**
     * Card name for the all-text-columns editor; column cards use the column's index text instead,
     * so the two must never be equal.
     */
    private static final String ALL_TEXT_COLUMNS = "allTextColumns";

    private FilterView<?, T, ?, ?> view;
    private ComboBox<Column<T>> columnDropDown;
    private JPanel cardPanel;
    private CardLayout cardLayout;

    /**
     * Every column that received an editor in the last rebuild, in column-model order.
     */
    private List<Column<T>> filters = new ArrayList<>();
    /**
     * The columns whose editor is a TextFilterPanel, including subclasses such as
     * EqualityFilterEditor; createFilter searches across these.
     */
    private List<Column<T>> rowFilters = new ArrayList<>();

    private QuickFilterPanel<T> quickFilterPanel;
    /**
     * Editor cache that outlives rebuilds; it is emptied only by disposeEditors.
     */
    private Map<FilterKey, FilterEditor<T>> editors = new HashMap<>();

    public ColumnFilterPanel(FilterView<?, T, ?, ?> view)
    {
        this.view = view;
        initialize();
    }

    private void initialize()
    {
        createComponents();
        layoutComponents();
        addListeners();
        rebuildFilters();
    }

    protected void createComponents()
    {
        columnDropDown = new ComboBox<>();
        columnDropDown.setName(COLUMNS_DROP_DOWN);
        columnDropDown.setRenderer(new FilterCellRenderer());
        cardLayout = new CardLayout();
        cardPanel = new JPanel(cardLayout);
        cardPanel.setOpaque(false);
        quickFilterPanel = new QuickFilterPanel<>(view);
    }

    protected void layoutComponents()
    {
        // The hide mode lets the hidden quick filter panel take no space.
        setLayout(new MigLayout("hidemode 3," + EdtRunner.getDefaultInsets(Edge.TOP)));
        setName(ROW_FILTER_SELECTOR);
        // Subclass hooks run before the drop-down is added, so anything they add comes first in
        // the row.
        setupDefaults();
        setupAdditional();
        add(columnDropDown);
        add(cardPanel, "pushx, growx, wmin 40");
        if (getView().showsQuickFilters())
        {
            add(quickFilterPanel, "newline, spanx, growx, gapleft 2");
        }
    }

    protected void addListeners()
    {
        columnDropDown.addActionListener(event -> showSelectedCard());
    }

    protected void setupAdditional()
    {

    }

    protected void setupDefaults()
    {

    }

    protected FilterView<?, T, ?, ?> getView()
    {
        return view;
    }

    /**
     * Clears the lists and cards, then adds the null entry and one entry per column whose editor
     * factory returns a non-null editor. The previous selection is matched again by class and key,
     * because the rebuilt entries may be new Column instances. With no match, nothing is selected,
     * since the model's first entry is null, and the all-text-columns card shows.
     */
    @Override
    public void rebuildFilters()
    {
        filters.clear();
        rowFilters.clear();
        cardPanel.removeAll();
        Object currentSelection = columnDropDown.getSelectedItem();
        DefaultComboBoxModel<Column<T>> comboModel = new DefaultComboBoxModel<>();
        comboModel.addElement(null);
        // The null column gets a TextFilterPanel with no column, which is the all-text-columns
        // editor.
        cardPanel.add(getEditor(null, () -> new TextFilterPanel<>(this, null)), getCardKey((Column<T>) null));
        if (currentSelection == null)
        {
            comboModel.setSelectedItem(null);
        }
        for (Column<T> column : view.getColumnModel().getColumns())
        {
            // A cached editor is reused here; the column's createModel is only called the first
            // time a class and key pair is seen.
            FilterEditor<T> editor = getEditor(column, () -> column.createModel(this));
            // computeIfAbsent stores no entry for a null result, so a column without an editor is
            // left out and its factory is asked again on the next rebuild.
            if (editor != null)
            {
                if (editor instanceof TextFilterPanel)
                {
                    rowFilters.add(column);
                }
                filters.add(column);
                comboModel.addElement(column);
                cardPanel.add(editor, getCardKey(column));
                if (currentSelection instanceof Column)
                {
                    if (currentSelection.getClass() == column.getClass()
                        && ((Column) currentSelection).getKey().equals(column.getKey()))
                    {
                        comboModel.setSelectedItem(column);
                    }
                }
            }
        }

        // The new model is installed only after every card exists, and showSelectedCard then
        // brings up the card for the restored selection.
        columnDropDown.setModel(comboModel);
        showSelectedCard();
    }

    public List<Column<T>> getFilters()
    {
        return filters;
    }

    /**
     * Looks up the editor by FilterKey, so a null column and columns equal in class and key share
     * one cache slot.
     */
    private FilterEditor<T> getEditor(Column<T> filter, Supplier<FilterEditor<T>> factory)
    {
        return editors.computeIfAbsent(new FilterKey(filter), key -> factory.get());
    }

    private String getCardKey(Column<T> filter)
    {
        return filter == null ? ALL_TEXT_COLUMNS : filter.getIndexText();
    }

    protected void applyChanges()
    {
        view.updateFilters();
    }

    /**
     * Turns the values into one comma-joined text filter with the EQUALS operator, for example {3,
     * 7} becomes "3,7"; an empty array gives an empty string.
     */
    public void setIntFilter(Column<T> filter, int[] values)
    {
        addFilter((PhaseFilter<T>) filter.createTextFilter(Arrays.stream(values)
            .mapToObj(String::valueOf)
            .collect(Collectors.joining(",")), new TextFilterOptions().setOperator(TextFilterOptions.Operator.EQUALS)));
    }

    public void setTextFilter(Column<T> filter, String text)
    {
        addFilter((PhaseFilter<T>) filter.createTextFilter(text, new TextFilterOptions().setOperator(TextFilterOptions.Operator.EQUALS)));
    }

    /**
     * Applies the filters first, then hands focus back to the view.
     */
    protected void applyAndFocus()
    {
        applyChanges();
        view.requestFocus();
    }

    private void showSelectedCard()
    {
        Column<T> filter = (Column<T>) columnDropDown.getSelectedItem();
        cardLayout.show(cardPanel, getCardKey(filter));
    }

    @Override
    public void addFilter(PhaseFilter<T> filter)
    {
        view.addFilter(filter);
    }

    /**
     * Builds a filter that matches the text across every column in rowFilters.
     */
    @Override
    public AbstractTextFilter<T> createFilter(String text, TextFilterOptions options)
    {
        return new AllTextColumnsFilter<>(rowFilters, text, options);
    }

    @Override
    public void applyFilter(AbstractTextFilter<T> allTextFilter)
    {
        view.setTextFilter(allTextFilter);
    }

    protected List<Column<T>> getRowFilters()
    {
        return rowFilters;
    }

    public void refreshQuickFilters()
    {
        quickFilterPanel.rebuildButtons();
    }

    @Override
    public JComponent asComponent()
    {
        return this;
    }

    @Override
    public void onDispose()
    {
        // Nothing to do.
    }

    /**
     * Resets each cached editor and empties the cache, so the next rebuild creates fresh editors.
     */
    @Override
    public void disposeEditors()
    {
        for (FilterEditor<?> editor : editors.values())
        {
            editor.reset();
        }
        editors.clear();
    }

    /**
     * Only columns known from the last rebuild are handled. Selecting the column fires the
     * drop-down listener, which shows its card. The cached editor then applies the values and
     * commits them if it accepts them.
     */
    public void setFilterValues(Column<T> column, com.welneria.framework.filter.ComparisonType operator, List<Object> values)
    {
        if (filters.contains(column))
        {
            columnDropDown.setSelectedItem(column);
            editors.get(new FilterKey(column)).setValues(operator, values);
        }
    }

    /**
     * Shows the null entry under a localized label and every other entry through its toString.
     */
    private static class FilterCellRenderer extends DefaultListCellRenderer
    {
        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus)
        {
            return super.getListCellRendererComponent(list, getDisplayText(value), index, isSelected, cellHasFocus);
        }

        // The null entry stands for the filter over all text columns.
        private String getDisplayText(Object value)
        {
            if (value == null)
            {
                return FrontendMessages.getMessage("filter.in.all.text.columns.label");
            }
            return value.toString();
        }
    }

    /**
     * Cache key that compares columns by class and key rather than by instance; for the null
     * column both fields are null.
     */
    private static class FilterKey
    {
        private final Class<?> filterClass;
        private final String filterName;

        public FilterKey(Column<?> filter)
        {
            filterClass = filter == null ? null : filter.getClass();
            filterName = filter == null ? null : filter.getKey();
        }

        @Override
        public boolean equals(Object o)
        {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            FilterKey filterKey = (FilterKey) o;
            return Objects.equals(filterClass, filterKey.filterClass) && Objects.equals(filterName, filterKey.filterName);
        }

        @Override
        public int hashCode()
        {
            return Objects.hash(filterClass, filterName);
        }
    }
}
