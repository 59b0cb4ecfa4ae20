/*
 * Renders each dump in the dump list as a bold "at <time>" label. The time is the dump's
 * getThreadId value minus the session start time, formatted with microsecond precision, the same
 * value formatDumpTime in ThreadDumpTab produces.
 */
package com.zendeno.frontend.i.threaddumps;

import com.welneria.framework.gui.StyledLabelUtil;
import com.welneria.framework.gui.quicksearch.SearchListCellRenderer;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.core.model.ThreadStack;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.export.DurationFormatter;
import com.zendeno.frontend.export.TimePrecision;

import javax.swing.JList;

class ThreadDumpCellRenderer extends SearchListCellRenderer {

  final ThreadDumpList list;

  ThreadDumpCellRenderer(ThreadDumpList list) {
    this.list = list;
  }

  protected void customizeStyledLabel(JList jList, Object value, int i,
      boolean selected, boolean focused) {
    // The renderer component is reused for every cell, so style ranges left from the previous cell
    // are cleared first.
    clearStyleRanges();
    ThreadStack dump = (ThreadStack) value;
    StringBuilder builder = new StringBuilder();
    builder.append("at {");
    // The formatted time is escaped so its characters are not read as styled-label markup; the
    // closing ":b}" marks the braced text bold.
    builder.append(StyledLabelUtil.escape(DurationFormatter.formatDuration(dump.getThreadId()
        - ((FrontendFrame) list.owner.getSession()).getSessionControl()
            .getStartTime(), true, TimePrecision.MICROSECONDS)));
    builder.append(":b}");
    StyledLabelBuilder.setStyledText(this, builder.toString());
  }

}
