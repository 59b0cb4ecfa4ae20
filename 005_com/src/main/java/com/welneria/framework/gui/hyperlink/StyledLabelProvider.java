/*
 * Gives access to a StyledLabel, which the hyperlink mouse handler searches for links.
 */
package com.welneria.framework.gui.hyperlink;

import com.jidesoft.swing.StyledLabel;

public interface StyledLabelProvider {
  public StyledLabel getLabel();
}
