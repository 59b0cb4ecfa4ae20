/*
 * Paints a StyledLabel using its own disabled-shadow color instead of the look-and-feel default.
 * It does so by swapping the shared UIManager entry only for the duration of each paint.
 */
package com.welneria.framework.gui.hyperlink;

import com.jidesoft.swing.StyledLabel;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.UIManager;

public class ShadowedStyledLabel extends StyledLabel {

    private final static String DISABLED_SHADOW_KEY = "Label.disabledShadow";

    private Color shadowColor;

    public ShadowedStyledLabel ( final String text ) {
        super(text);
    }

    public ShadowedStyledLabel () {
    }

    public void setShadowColor ( final Color shadowColor ) {
        this.shadowColor = shadowColor;
    }

    @Override protected void paintComponent ( final Graphics g ) {

        // Saves the current global value before the swap. The finally block restores it only when
        // the saved value is non-null.
        final Color origColor = UIManager.getColor(DISABLED_SHADOW_KEY);

        try {
            UIManager.put(DISABLED_SHADOW_KEY, shadowColor);
            super.paintComponent(g);
        }
        finally {
            if (origColor != null) {
                UIManager.put(DISABLED_SHADOW_KEY, origColor);
            }
        }
    }

}
