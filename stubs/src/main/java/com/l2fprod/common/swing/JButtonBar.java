package com.l2fprod.common.swing;

import com.l2fprod.common.swing.plaf.ButtonBarUI;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.SwingConstants;

/**
 * Stand-in for L2FProd Common's JButtonBar (com.l2fprod.common.swing, not served by Maven
 * Central): a bar of buttons laid out in a row or a column.
 */
public class JButtonBar extends JComponent implements SwingConstants {

    private final int orientation;

    public JButtonBar() {
        this(HORIZONTAL);
    }

    public JButtonBar(int orientation) {
        this.orientation = orientation;
        setLayout(new BoxLayout(this, orientation == VERTICAL ? BoxLayout.Y_AXIS : BoxLayout.X_AXIS));
        setOpaque(true);
    }

    public int getOrientation() {
        return orientation;
    }

    public void setUI(ButtonBarUI ui) {
        super.setUI(ui);
    }
}
