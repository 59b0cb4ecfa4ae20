/*
 * Renders a thread state in a list as an icon plus styled text. When thread data is set, network
 * I/O gets its own label and running gets the CPU time label if the data holds CPU time.
 * Otherwise, in thread mode, running gets a thread status label. Independently, thread mode adds a
 * hint-styled not-available suffix to every state except running and all.
 */
package com.zendeno.frontend.threads;

import com.welneria.framework.gui.LafMetrics;
import com.jidesoft.list.StyledListCellRenderer;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.core.CoreMessages;
import com.zendeno.core.data.ThreadData;
import com.zendeno.core.settings.states.ThreadState;
import com.zendeno.core.threads.ThreadStatus;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendMessages;

import java.awt.Component;

import javax.swing.JList;

/**
 * A list cell renderer that displays a thread state with its icon.
 */
public class ThreadStateCellRenderer extends StyledListCellRenderer {
  private static final String CPU_TIME_LABEL = CoreMessages.getString("cpu.time.label");
  private ThreadStateIcon icon;
  private ThreadData threadData;
  private boolean threadMode;

  public ThreadStateCellRenderer() {
    icon = new ThreadStateIcon();
    setIconTextGap(8);

    putClientProperty("preventPureStroke", Boolean.TRUE);
  }

  @Override
  public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
                                                boolean cellHasFocus) {
    // With a null list the base list setup is skipped and only the state styling below is applied.
    if (list != null) {
      super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
    }

    ThreadState state = (ThreadState) value;
    // A null value leaves the label's previous icon and text unchanged.
    if (state != null) {
      icon.setState(state);
      setIcon(icon);
      clearStyleRanges();

      StyledLabelBuilder builder = new StyledLabelBuilder();
      String stateString = getStateText(state);
      builder.add(stateString);
      String unavailableString = getUnavailableText(state);
      if (unavailableString != null) {
        // Avoids a double space when the state text already ends with one; a label X becomes X
        // followed by the bracketed not-available text in hint style.
        if (!stateString.endsWith(" ")) {
          builder.add(" ");
        }
        builder.add("[" + unavailableString + "] ", LafMetrics.getHintStyle());
      }
      builder.configure(this);
    }

    return this;
  }

  /**
   * Thread data takes precedence over thread mode: when data is set, thread mode does not change
   * the running label.
   */
  private String getStateText(ThreadState state) {
    if (threadData != null) {
      if (state == ThreadState.NET_IO) {
        return ThreadStatus.NET_IO_TEXT;
      } else if (state == ThreadState.RUNNING) {
        if (threadData.isCpuTime()) {
          return CPU_TIME_LABEL;
        }
      }
    } else if (threadMode && state == ThreadState.RUNNING) {
      return FrontendMessages.getString("thread.status.running");
    }
    return state.getLabel();
  }

  private String getUnavailableText(ThreadState state) {
    return threadMode && state != ThreadState.RUNNING && state != ThreadState.ALL ? FrontendMessages.getMessage(
        "not.available.label") : null;
  }

  public ThreadData getThreadData() {
    return threadData;
  }

  public void setThreadData(ThreadData threadData) {
    this.threadData = threadData;
  }

  public boolean isThreadMode() {
    return threadMode;
  }

  public void setThreadMode(boolean threadMode) {
    this.threadMode = threadMode;
  }
}
