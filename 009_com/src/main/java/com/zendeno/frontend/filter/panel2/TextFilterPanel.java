/*
 * Free-text filter editor built around a search combo box that remembers history per column group.
 * Confirming an entry calls commit, which builds a text filter from the box's text and search
 * options and hands it to the host. applyValues fills the box from outside without going down that
 * path. A blank text replaces the current filter, while any other text adds one.
 */
package com.zendeno.frontend.filter.panel2;

import com.welneria.framework.gui.Editors;
import com.welneria.framework.gui.HistoryKey;
import com.welneria.framework.gui.SearchComboBox;
import com.welneria.framework.util.ComparisonOperator;
import com.welneria.framework.util.SearchOptions;
import com.zendeno.frontend.filter.model.AbstractTextFilter;
import com.zendeno.frontend.result.table.Column;

import java.util.List;
import java.util.stream.Collectors;

import javax.swing.DefaultComboBoxModel;

public class TextFilterPanel<T> extends FilterEditor<T> {

    private static final String TEXT_COLUMNS = "text_columns";

    private final SearchComboBox comboBox;

    private boolean updating;

    public TextFilterPanel(FilterHost<T> host, Column<T> filter) {
        super(host, filter);
        String name = getColumnName(filter);
        // Columns in the same group, or all columns without a group, share one history.
        HistoryKey propertyName = HistoryKey.of(name);
        comboBox = new SearchComboBox(new Editors.TextEditor(), propertyName, this::commit);
        add(comboBox, "growx, pushx");
    }

    protected SearchComboBox getComboBox() {
        return comboBox;
    }

    @Override
    protected boolean applyValues(ComparisonOperator operator, List<Object> values) {
        // Incoming values are matched exactly rather than by the box's current mode.
        comboBox.getOptions().setMatchMode(SearchOptions.MatchMode.EQUALS);
        // Duplicates are dropped after conversion to strings, so values a, b and a become "a,b".
        String joinedValues = values.stream().map(Object::toString).distinct().collect(Collectors.joining(","));
        // Set so that a commit invoked while the item is set programmatically returns at once; the
        // finally block clears it even when setting fails.
        updating = true;
        try {
            comboBox.setSelectedItem(joinedValues);
        } finally {
            updating = false;
        }
        // Reports whether anything usable was applied; an empty value list yields an empty string
        // and false.
        return !joinedValues.isBlank();
    }

    @Override
    protected void commit() {
        if (updating) {
            return;
        }
        SearchOptions searchMode = comboBox.getSearchOptions();
        String text = comboBox.getText();
        AbstractTextFilter<T> filter = buildFilter(text, searchMode);
        if (text.isBlank()) {
            getHost().applyFilter(filter);
        } else {
            getHost().addFilter(filter);
        }
    }

    @Override
    public void reset() {
        super.reset();
        // A fresh model drops the entries the box held.
        comboBox.setModel(new DefaultComboBoxModel<>());
    }

    private AbstractTextFilter<T> buildFilter(String text, SearchOptions searchMode) {
        Column<T> filter = getFilter();
        // Without a column the host builds the filter itself.
        if (filter == null) {
            return getHost().createFilter(text, searchMode);
        }
        return filter.createTextFilter(text, searchMode);
    }

    private String getColumnName(Column<T> filter) {
        if (filter != null) {
            String groupName = filter.getGroupName();
            if (groupName != null) {
                return groupName;
            }
        }
        // Used when the column is null or has no group name.
        return TEXT_COLUMNS;
    }

}
