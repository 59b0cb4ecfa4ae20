package com.zendeno.frontend.filterselector;

import com.jidesoft.grid.EditorContext;
import com.zendeno.filter.FilterConfig;
import com.zendeno.filter.GroupFilterConfig;

import java.util.Collections;
import java.util.List;

/**
 * JIDE grid row that represents a group of filters.
 */
public class GroupRow extends FilterRow {
	/**
	 * Constructs the row together with {@link FilterRow}s for all contained filters.
	 *
	 * @param groupFilter The filter group configuration object.
	 * @param owner       The panel that contains the row.
	 */
	public GroupRow(GroupFilterConfig groupFilter, FilterSelectorPanel owner) {
		super(groupFilter, owner);
		List<FilterConfig> subFilters = groupFilter.getFilters();
		// This sorts the config's own filter list in place, so the stored order changes as well.
		Collections.sort(subFilters);
		for (FilterConfig config : subFilters) {
			addChild(new FilterRow(config, owner));
		}
	}

	public GroupFilterConfig getGroup() {
		return (GroupFilterConfig) getElement();
	}

	@Override
	public boolean removeChild(Object child) {
		// The filter is removed from the backing config first, so the model and the rows stay
		// consistent.
		getGroup().getFilters().remove(((FilterRow) child).getElement());
		return super.removeChild(child);
	}

	protected EditorContext getEditorContext(FilterColumn column) {
		if (column == FilterColumn.NAME) {
			return GroupNameEditor.GROUP_NAME_CONTEXT;
		}
		return null;
	}

	@Override
	protected String getItemName() {
		return "group name";
	}

	@Override
	protected EditorContext getCellEditorContext(Enum column) {
		return getEditorContext((FilterColumn) column);
	}
}
