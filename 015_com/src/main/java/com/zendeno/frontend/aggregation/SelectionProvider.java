/*
 * Contract for views that expose their selection to other components: whether and how items can be
 * selected, the selected profile items, the aggregation level, and optional source views, root
 * item, item info and filter. ItemInfo describes one selectable entry by name, value, description
 * and selected state.
 */
package com.zendeno.frontend.aggregation;

import com.zendeno.core.model.ClassControlObject;
import com.zendeno.core.model.ProfileEvent;
import com.zendeno.core.model.ProfileItem;
import com.zendeno.core.request.MergeConfig;
import com.zendeno.core.request.ProfileScope;
import com.zendeno.frontend.views.aggregation.allocation.AllocationView;

public interface SelectionProvider {

	boolean hasSelection();

	ProfileItem[] getSelectedItems();

	AllocationView getRowSource();

	boolean isMultiSelect();

	ProfileScope getAggregationLevel();

	AllocationView getSelectionModel();

	boolean isSelectable();

	boolean isSelectionEnabled();

	ProfileEvent getRootItem();

	ItemInfo getItemInfo();

	MergeConfig getFilter();

	public static interface ItemInfo {

		String getName();

		ClassControlObject getValue();

		boolean isSelected();

		String getDescription();

	}

}
