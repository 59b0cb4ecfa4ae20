/*
 * Base for table columns whose cells are shown as text. A subclass names the value class and how
 * to format one value, and this class turns an event item into that text. It reports a plain or
 * styled string type and builds a text filter for the column. getText serves cell extraction,
 * while getDisplayText adds the renderer's own formatting and is what TextColumnFilter matches
 * against.
 */
package com.zendeno.frontend.table.column;

import com.welneria.framework.text.SearchOptions;
import com.zendeno.frontend.ui.table.columns.ColumnType;
import com.zendeno.frontend.table.rows.FormattingRenderer;
import com.zendeno.frontend.ui.table.columns.filters.basic.TextFilter;
import com.zendeno.frontend.views.events.table.EventTableContext;
import com.zendeno.frontend.table.filter.TextColumnFilter;

import java.util.Objects;

import javax.swing.table.TableCellRenderer;

import org.openjdk.jmc.common.item.IAccessorKey;
import org.openjdk.jmc.common.item.IItem;

public abstract class AbstractTextColumn<T> extends AttributeColumn {
  public AbstractTextColumn(String columnName, IAccessorKey<?> accessor, EventTableContext node) {
    super(columnName, accessor, node);
  }
  
  public abstract Class<T> getValueClass();
  
  public abstract String formatValue(T value);
  
  /**
   * Reads the item's attribute for the subclass's value class. A missing value gives an empty
   * string, so formatValue is never called with null from here.
   */
  public final String getText(IItem eventItem) {
    Object value = getValue(eventItem, getValueClass());
    if (value != null)
      return formatValue((T)value); 
    return "";
  }
  
  @Override
  public final ColumnType getType() {
    return isStyled() ? ColumnType.STYLED_STRING : ColumnType.STRING;
  }
  
  protected boolean isStyled() {
    return false;
  }
  
  @Override
  public TextFilter<IItem> createStringFilter(String filterPattern, SearchOptions ssnSearchOptions) {
    return new TextColumnFilter<T>(this, filterPattern, ssnSearchOptions);
  }
  
  public String getDisplayText(T value) {
    String formattedValue = formatValue(value);
    TableCellRenderer renderer = getRenderer();
    if (renderer instanceof FormattingRenderer)
      return ((FormattingRenderer)renderer).formatText(formattedValue); 
    return Objects.toString(formattedValue, "");
  }
  
  @Override
  public Object extractValue(Object obj) {
    return getText((IItem)obj);
  }
}
