package com.welneria.framework.gui.widgets;

import com.jidesoft.swing.StyledLabel;

/**
 * A tree cell whose text is shown by a styled label.
 */
public interface StyledTreeCell {
    StyledLabel getStyledLabel();
}
