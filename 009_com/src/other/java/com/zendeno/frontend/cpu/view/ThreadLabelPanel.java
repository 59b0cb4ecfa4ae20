/*
 * Shows one thread's status as a styled label. It renders the status through a
 * ThreadStatusRenderer and copies the rendered icon, text, style ranges and gap onto its own
 * label. Call setSource before setThreadInfo so the renderer already holds the current filter and
 * offline flag.
 */
package com.zendeno.frontend.cpu.view;

import com.welneria.framework.gui.StyledLabelPanel;
import com.jidesoft.swing.StyledLabel;
import com.zendeno.core.calltree.request.CallTreeScope;
import com.zendeno.core.events.ProfilerServices;
import com.zendeno.frontend.d.b.thread.ThreadStatusRenderer;

public class ThreadLabelPanel extends StyledLabelPanel {
  private ThreadStatusRenderer renderer = new ThreadStatusRenderer();

  public void setThreadInfo(CallTreeScope aThreadInfo) {
    if (aThreadInfo != null) {
      // The renderer is used only to compute its state from a null list, row 0, unselected and
      // unfocused, and the returned component is discarded. A null scope leaves the label
      // unchanged.
      renderer.getListCellRendererComponent(null, aThreadInfo, 0, false, false);
      StyledLabel label = getLabel();
      label.setIcon(renderer.getIcon());
      // Old ranges are cleared before the new text is set so that none of them outlive the text
      // they styled.
      label.clearStyleRanges();
      label.setText(renderer.getText());
      label.setStyleRanges(renderer.getStyleRanges());
      label.setIconTextGap(renderer.getIconTextGap());
    }
  }

  public void setSource(ProfilerServices aSource, boolean aOfflineFlag) {
    renderer.setFilter(aSource);
    renderer.setOffline(aOfflineFlag);
  }
}
