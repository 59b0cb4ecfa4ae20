/*
 * Styled label UI whose text painting StyledLabelUtil can call from outside; it asks for the
 * preferred size before every paint.
 */
package com.welneria.framework.gui;

import com.jidesoft.plaf.basic.BasicStyledLabelUI;
import com.jidesoft.swing.StyledLabel;

import java.awt.Graphics;

class StyledLabelUtil$AccessibleStyledLabelUI extends BasicStyledLabelUI
{
    @Override
    protected void paintStyledText(StyledLabel component, Graphics g, int textX, int textY)
    {
        getPreferredSize(component);
        super.paintStyledText(component, g, textX, textY);
    }
}
