/*
 * Shows a filter group as a tree row with one plain FilterNode child per filter in the group. The
 * group's filter list and its child rows are kept in step: the children are built from the sorted
 * list, and removing a child row also removes its filter from the group. The name column of a
 * group uses the group-name editor context.
 */
package com.zendeno.frontend.classchooser;

import com.jidesoft.grid.EditorContext;
import com.zendeno.a.filter.FilterConfig;
import com.zendeno.a.filter.FilterGroup;

import java.util.Collections;
import java.util.List;

public class FilterGroupNode extends FilterNode {
  public FilterGroupNode( FilterGroup entry, FilterPanel panel ) {
    super( entry, panel );

    List<FilterConfig> childFilters = entry.getFilters();
    // Sorts the list returned by getFilters in place, so the child rows are added in sorted order.
    Collections.sort( childFilters );
    for (FilterConfig childFilter : childFilters) {
      addChild( new FilterNode( childFilter, panel ) );
    }
  }

  public FilterGroup getGroup() {
    return ((FilterGroup) getEntry());
  }

  @Override
  public boolean removeChild( Object child ) {
    // Removes the filter from the group's list before the row itself goes, so the stored group
    // still matches the rows shown.
    getGroup().getFilters().remove( ((FilterNode) child).getEntry() );
    return super.removeChild( child );
  }

  protected EditorContext getColumnEditor( FilterColumn col ) {
    if (col == FilterColumn.NAME) {
      return GroupNameEditor.GROUP_NAME_CONTEXT;
    }

    return null;
  }

  @Override
  protected String getKindName() {
    return "group name";
  }

  @Override
  protected EditorContext getEditorContext( Enum column ) {
    return getColumnEditor( ((FilterColumn) column) );
  }
}
