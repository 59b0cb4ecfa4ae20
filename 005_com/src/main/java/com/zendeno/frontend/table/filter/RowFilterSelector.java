/*
 * Lets the user pick a table column, or all text columns, from a combo box and shows that column's
 * editor panel in a card layout. Editors turn input into filters and pass them to the container
 * through addValue and removeValue. Editor panels are cached by column class and name, so rebuild
 * reuses them when the column list changes; dispose resets the cached panels and drops them. When
 * the container has a north panel, an ActiveFilterBar below the inputs lists the container's
 * current filters.
 */
package com.zendeno.frontend.table.filter;

import com.welneria.framework.gui.GenericComboBox;
import com.welneria.framework.gui.Edge;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.listener.FilterOptions;
import com.welneria.framework.listener.RangeComparisonMode;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.d.b.grid.ColumnBase;
import com.zendeno.frontend.filter.AbstractPatternFilter;
import com.zendeno.frontend.filter.AllTextColumnsFilter;
import com.zendeno.frontend.filter.Filter;
import com.zendeno.frontend.settings.editor.EditorHost;
import com.zendeno.frontend.settings.editor.EditorPanel;
import com.zendeno.frontend.settings.editor.TextComboEditor;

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

@SuppressWarnings({"unused"})
public abstract class RowFilterSelector<T> extends JPanel implements EditorHost<T>, FilterView
{

	public static final String COLUMNS_DROP_DOWN_NAME = "columnsDropDown";
	public static final String ROW_FILTER_SELECTOR_NAME = "rowFilterSelector";

	private static final String ALL_TEXT_COLUMNS_NAME = "allTextColumns";

	private FilterContainer<?, T, ?, ?> container;
	private GenericComboBox<ColumnBase<T>> filterCombo;
	private JPanel cardPanel;
	private CardLayout cardLayout;
	// Columns that got an editor in the last rebuild; customFilters is the subset whose editor is
	// a TextComboEditor.
	private List<ColumnBase<T>> filters = new ArrayList<>();
	private List<ColumnBase<T>> customFilters = new ArrayList<>();
	private ActiveFilterBar<T> activeBar;
	// Editor cache that outlives rebuild; only dispose clears it.
	private Map<FilterKey, EditorPanel<T>> panels = new HashMap<>();

	public RowFilterSelector(FilterContainer<?, T, ?, ?> container)
	{
		this.container = container;
		initialize();
	}

	private void initialize()
	{
		// Components must exist before layout adds them and listeners attach. Subclass overrides
		// of createComponents also run here, inside the superclass constructor.
		createComponents();
		layoutComponents();
		addListeners();
		rebuild();
	}

	protected void createComponents()
	{
		filterCombo = new GenericComboBox<>();
		filterCombo.setName(COLUMNS_DROP_DOWN_NAME);
		filterCombo.setRenderer(new FilterCellRenderer());

		cardLayout = new CardLayout();
		cardPanel = new JPanel(cardLayout);
		cardPanel.setOpaque(false);

		activeBar = new ActiveFilterBar<>(container);
	}

	protected void layoutComponents()
	{
		// Under hidemode 3 a hidden component takes no space, so the invisible active filter bar
		// leaves no empty row.
		setLayout(new MigLayout("hidemode 3," + SwingUtils.largeInsetsSpec(Edge.TOP)));
		setName(ROW_FILTER_SELECTOR_NAME);
		addOptionalComponents();
		addExtras();
		add(filterCombo);
		add(cardPanel, "pushx, growx, wmin 40");
		if (getContainer().hasNorthPanel())
		{
			add(activeBar, "newline, spanx, growx, gapleft 2");
		}
	}

	protected void addListeners()
	{
		filterCombo.addActionListener(e -> showSelectedCard());
	}

	protected void addExtras()
	{
	}

	protected void addOptionalComponents()
	{
	}

	protected FilterContainer<?, T, ?, ?> getContainer()
	{
		return container;
	}

	@Override
	public JComponent asComponent()
	{
		return this;
	}

	@Override
	public void onShow()
	{
	}

	@Override
	public void dispose()
	{
		for (EditorPanel<T> panel : panels.values())
		{
			panel.reset();
		}
		panels.clear();
	}

	@Override
	@SuppressWarnings("unchecked")
	public void rebuild()
	{
		filters.clear();
		customFilters.clear();
		cardPanel.removeAll();

		Object selected = filterCombo.getSelectedItem();
		DefaultComboBoxModel<ColumnBase<T>> model = new DefaultComboBoxModel<>();
		model.addElement(null);
		// The null entry stands for all text columns; its card is named allTextColumns and uses a
		// TextComboEditor with no column.
		cardPanel.add(getOrCreatePanel(null, () -> new TextComboEditor<>(this, null)), getDisplayName((ColumnBase<T>) null));
		if (selected == null)
		{
			model.setSelectedItem(null);
		}
		for (ColumnBase<T> filter : container.getSelector().getColumns())
		{
			// A column whose factory returns null is skipped. Because computeIfAbsent stores
			// nothing for a null result, that column is asked again on the next rebuild.
			EditorPanel<T> cell = getOrCreatePanel(filter, () -> filter.createEditorPanel(this));
			if (cell != null)
			{
				if (cell instanceof TextComboEditor)
				{
					customFilters.add(filter);
				}
				filters.add(filter);
				model.addElement(filter);
				cardPanel.add(cell, getDisplayName(filter));
				if (selected instanceof ColumnBase)
				{
					ColumnBase<T> selectedColumn = (ColumnBase<T>) selected;
					// Columns may be new objects after a rebuild, so the old selection is matched
					// by class and name, the same fields that key the editor cache.
					if (selectedColumn.getClass() == filter.getClass() && selectedColumn.getName().equals(filter.getName()))
					{
						model.setSelectedItem(filter);
					}
				}
			}
		}
		filterCombo.setModel(model);
		// Shows the card of whatever the new model has selected, so the visible editor matches the
		// restored selection.
		showSelectedCard();
	}

	public List<ColumnBase<T>> getFilters()
	{
		return filters;
	}

	private EditorPanel<T> getOrCreatePanel(ColumnBase<T> filter, Supplier<EditorPanel<T>> panelProvider)
	{
		// A null column gives a key with both fields null, shared by the all-text editor.
		return panels.computeIfAbsent(new FilterKey(filter), filterKey -> panelProvider.get());
	}

	private String getDisplayName(ColumnBase filter)
	{
		if (filter == null)
		{
			return ALL_TEXT_COLUMNS_NAME;
		}
		return filter.getIndexText();
	}

	protected void refreshContainer()
	{
		container.refreshTable();
	}

	public void addIdsFilter(ColumnBase<T> filter, int[] values)
	{
		// Joins the ids with commas for an exact-match filter; for example {3, 7, 12} becomes
		// "3,7,12".
		String pattern = Arrays.stream(values).mapToObj(String::valueOf).collect(Collectors.joining(","));
		addValue(filter.createFilter(pattern, new FilterOptions().setMatchMode(FilterOptions.MatchMode.EQUALS)));
	}

	public void addStringFilter(ColumnBase<T> filter, String value)
	{
		addValue(filter.createFilter(value, new FilterOptions().setMatchMode(FilterOptions.MatchMode.EQUALS)));
	}

	protected void refreshAndFocus()
	{
		refreshContainer();
		// The toolbar subclass passes this as the callback for its row type combo.
		container.requestFocus();
	}

	private void showSelectedCard()
	{
		Object selected = filterCombo.getSelectedItem();
		cardLayout.show(cardPanel, getDisplayName((ColumnBase) selected));
	}

	@Override
	public void addValue(Filter<T> filter)
	{
		container.addFilter(filter);
	}

	@Override
	public AbstractPatternFilter<T> createValue(String pattern, FilterOptions options)
	{
		// Searches only the columns whose editor is a TextComboEditor.
		return new AllTextColumnsFilter<>(customFilters, pattern, options);
	}

	@Override
	public void removeValue(AbstractPatternFilter<T> filter)
	{
		container.removeEquivalentFilter(filter);
	}

	protected List<ColumnBase<T>> getCustomFilters()
	{
		return customFilters;
	}

	public void refreshActiveFilters()
	{
		activeBar.refreshTags();
	}

	public void restoreFilter(ColumnBase<T> filterColumn, RangeComparisonMode compareMode, List<Object> values)
	{
		if (filters.contains(filterColumn))
		{
			filterCombo.setSelectedItem(filterColumn);
			// Columns absent from the current list are ignored. A listed column always got an
			// editor during rebuild, so this lookup finds one, and the column is selected in the
			// combo before its editor receives the stored mode and values.
			panels.get(new FilterKey(filterColumn)).onInput(compareMode, values);
		}
	}

	private static class FilterCellRenderer extends DefaultListCellRenderer
	{
		@Override
		public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus)
		{
			return super.getListCellRendererComponent(list, getCellText(value), index, isSelected, cellHasFocus);
		}

		private String getCellText(Object value)
		{
			if (value == null)
			{
				// The null entry gets a localized label instead of an empty cell.
				return FrontendMessages.getMessage("filter.in.all.text.columns.label");
			}
			return value.toString();
		}

	}

	// Identifies an editor panel by column class plus column name, so two column objects with the
	// same class and name share one editor.
	private static class FilterKey
	{
		private final Class<?> filterClass;
		private final String filterIdentity;

		public FilterKey(ColumnBase columnBase)
		{
			this.filterClass = columnBase == null ? null : columnBase.getClass();
			this.filterIdentity = columnBase == null ? null : columnBase.getName();
		}

		@Override
		public boolean equals(Object o)
		{
			if (this == o)
			{
				return true;
			}
			if (o == null || getClass() != o.getClass())
			{
				return false;
			}
			FilterKey filterKey = (FilterKey) o;
			return Objects.equals(filterClass, filterKey.filterClass) && Objects.equals(filterIdentity, filterKey.filterIdentity);
		}

		@Override
		public int hashCode()
		{
			return Objects.hash(filterClass, filterIdentity);
		}

	}

}
