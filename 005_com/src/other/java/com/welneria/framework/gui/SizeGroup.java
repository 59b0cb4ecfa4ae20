/*
 * Shared size record for SizedComponentPanels: each panel registers itself when built. The group
 * reports the largest preferred content width and height among members whose content is visible.
 */
package com.welneria.framework.gui;

import java.util.ArrayList;
import java.util.List;

public class SizeGroup {
  private List<SizedComponentPanel> members = new ArrayList<>();
  private boolean matchWidth;
  private boolean matchHeight;

  public SizeGroup(boolean matchWidth, boolean matchHeight) {
    this.matchWidth = matchWidth;
    this.matchHeight = matchHeight;
  }

  void register(SizedComponentPanel panel) {
    members.add(panel);
  }

  public boolean isMatchWidth() {
    return matchWidth;
  }

  public boolean isMatchHeight() {
    return matchHeight;
  }

  public int getMaxWidth() {
    // Example: visible widths 80 and 100 with a hidden 120 give 100; no visible member gives 0.
    int max = 0;
    for (SizedComponentPanel member : members) {
      if (member.getContent().isVisible()) {
        max = Math.max(max, member.getContentPreferredSize().width);
      }
    }
    return max;
  }

  public int getMaxHeight() {
    int max = 0;
    for (SizedComponentPanel member : members) {
      if (member.getContent().isVisible()) {
        max = Math.max(max, member.getContentPreferredSize().height);
      }
    }
    return max;
  }
}
