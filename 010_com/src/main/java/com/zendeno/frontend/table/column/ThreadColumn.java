/*
 * Text column for thread attributes that shows the styled thread name followed by its ID, and adds
 * a companion ID-only column to the column stream. Cell text from getText or formatValue carries
 * both the name and the ID. getDisplayText and getRenderedValue give only the bare thread name, so
 * text filters built by the parent match on the name alone.
 */
package com.zendeno.frontend.table.column;

import com.welneria.framework.gui.StyledLabelUtil;
import com.zendeno.frontend.table.rows.ColumnDefinition;
import com.zendeno.frontend.views.events.table.EventTableContext;

import java.util.stream.Stream;

import org.openjdk.jmc.common.IMCThread;
import org.openjdk.jmc.common.item.IAccessorKey;
import org.openjdk.jmc.common.item.IItem;

public class ThreadColumn extends AbstractTextColumn<IMCThread> {
  public ThreadColumn(String columnName, IAccessorKey<?> accessor, EventTableContext node) {
    super(columnName, accessor, node);
  }
  
  @Override
  public Class<IMCThread> getValueClass() {
    return IMCThread.class;
  }
  
  public String formatThread(IMCThread thread) {
    StringBuilder sb = new StringBuilder();
    // For a thread with ID 7, the ID segment is built from the string (ID 7) after a space. A null
    // ID leaves only the styled name.
    sb.append(StyledLabelUtil.toStyledText(thread.getThreadName()));
    Long threadId = thread.getThreadId();
    if (threadId != null) {
      sb.append(" ");
      StyledLabelUtil.appendStyled("(ID " + threadId + ")", sb);
    } 
    return sb.toString();
  }
  
  @Override
  protected boolean isStyled() {
    return true;
  }
  
  @Override
  protected int getPreferredWidth() {
    return 200;
  }
  
  // Offers an additional column that shows only the thread ID
  @Override
  public Stream<ColumnDefinition<IItem>> toStream() {
    return Stream.of(new ColumnDefinition[] { this, new IdColumn<IMCThread>(this, thread -> String.valueOf(thread.getThreadId())) });
  }
  
  public Object getThreadValue(IItem eventItem) {
    // Without a thread value this falls back to getText, which yields an empty string.
    IMCThread thread = getValue(eventItem, getValueClass());
    if (thread != null)
      return thread.getThreadName(); 
    return super.getText(eventItem);
  }
  
  public String getThreadName(IMCThread thread) {
    if (thread != null)
      return thread.getThreadName(); 
    return super.getDisplayText(thread);
  }
  
  @Override
  public String getDisplayText(IMCThread thread) {
    return getThreadName(thread);
  }
  
  @Override
  public String formatValue(IMCThread value) {
    return formatThread(value);
  }
  
  @Override
  public Object getRenderedValue(Object obj) {
    return getThreadValue((IItem)obj);
  }
}
