package com.welneria.framework.gui.hyperlink;

import java.util.List;

public interface HyperlinkContainer {
  /**
   * May return null, which means no links.
   */
  public List<StyledLabelHyperlink> getHyperlinks();

  /**
   * Called after the active state of one of this container's hyperlinks has
   * changed, so that its rendering can be refreshed.
   */
  public void reset();
}
