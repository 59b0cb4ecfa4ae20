/*
 * Edits a text filter in an auto-committing combo whose history model is chosen by the column's
 * text-columns key. Commits come from the combo's callback or from onInput after applyArguments.
 * Blank text is added to the host as a plain filter, and other text is set as a pattern filter.
 */
package com.zendeno.frontend.settings.editor;

import com.welneria.framework.gui.AutoCommitComboBox;
import com.welneria.framework.gui.FilterTextField;
import com.welneria.framework.gui.HistoryComboBoxModel;
import com.welneria.framework.listener.FilterOptions;
import com.welneria.framework.listener.RangeComparisonMode;
import com.zendeno.frontend.d.b.grid.ColumnBase;
import com.zendeno.frontend.filter.AbstractPatternFilter;
import com.zendeno.frontend.filter.Filter;

import java.util.List;
import java.util.stream.Collectors;

import javax.swing.DefaultComboBoxModel;

public class TextComboEditor<T> extends EditorPanel<T> {
    private static final String TEXT_COLUMNS_KEY = "text_columns";

    private final AutoCommitComboBox combo;
    /**
     * True while applyArguments sets the text, so commitValue ignores any call made during that
     * update; onInput then commits once afterwards.
     */
    private boolean suppressEvents;

    public TextComboEditor(EditorHost<T> host, ColumnBase<T> context) {
        super(host, context);

        String key = columnsKey(context);
        HistoryComboBoxModel model = HistoryComboBoxModel.getInstance(key);
        combo = new AutoCommitComboBox(new FilterTextField.NoOpFilterTextField(),
                model,
                this::commitValue);

        add(combo, "growx, pushx");
    }

    protected AutoCommitComboBox getCombo() {
        return combo;
    }

    @Override
    protected boolean applyArguments(RangeComparisonMode comparisonMode, List<Object> args) {
        // Applied arguments always switch the match mode to EQUALS, whichever mode the user chose
        // before.
        combo.getFilterField().setOperator(FilterOptions.MatchMode.EQUALS);

        // Takes the distinct string forms joined by commas, so [a, b, a] gives "a,b"; arguments
        // that only yield whitespace give blank text, and the method returns false.
        String text = args.stream()
                .map(Object::toString)
                .distinct()
                .collect(Collectors.joining(","));

        suppressEvents = true;
        try {
            combo.setSelectedItem(text);
        } finally {
            // finally clears the flag even if setSelectedItem throws, so later commits are not
            // blocked.
            suppressEvents = false;
        }

        return !text.isBlank();
    }

    @Override
    protected void commitValue() {
        if (suppressEvents) {
            return;
        }

        FilterOptions options = combo.getFilterOptions();
        String text = combo.getSelectedText();

        Filter<T> value = createValue(text, options);
        if (text.isBlank()) {
            getHost().addValue(value);
        } else {
            // Non-blank text must yield an AbstractPatternFilter, or the cast throws
            // ClassCastException.
            getHost().setValue((AbstractPatternFilter<T>) value);
        }
    }

    @Override
    public void reset() {
        // Only this combo gets a fresh empty model; the model obtained from
        // HistoryComboBoxModel.getInstance is not modified here.
        super.reset();

        // remove MRU history
        combo.setModel(new DefaultComboBoxModel<>());
    }

    @SuppressWarnings("unchecked")
    private Filter<T> createValue(String text, FilterOptions options) {
        ColumnBase<T> context = getContext();

        // Without a column context the host builds the filter instead.
        if (context == null) {
            return getHost().createValue(text, options);
        }

        return context.createValue(text, options);
    }

    /**
     * Falls back to the default key when there is no context or the context gives no key, so all
     * such editors ask for the same history model.
     */
    private String columnsKey(ColumnBase context) {
        if (context != null) {
            String key = context.getTextColumnsKey();
            if (key != null) {
                return key;
            }
        }

        return TEXT_COLUMNS_KEY;
    }
}
