/*
 * Stacks a separator with 5 pixels of padding above and below over a progress panel, and forwards
 * status text, detail text, percent and indeterminate mode to that panel through
 * SwingUtils.runLater. The constructor measures the total height once, and positionAbove uses it
 * to place this panel directly over a given rectangle.
 */
package com.welneria.framework.wizard;

import com.welneria.framework.gui.ProgressPanel;
import com.welneria.framework.gui.SwingUtils;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSeparator;

public class LogPanel extends JPanel {
    private ProgressPanel log = new ProgressPanel(true);
    private int panelHeight;

    public LogPanel() {
        setLayout(new BorderLayout());
        JSeparator sep = SwingUtils.horizontalSeparator()
            ;
        sep.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 0));
        add(sep, BorderLayout.NORTH);
        add(log, BorderLayout.CENTER);
        Insets insets = getInsets();
        // The height is fixed here: each child's preferred height plus its insets, plus this
        // panel's own insets. Later size changes of the children do not alter it.
        this.panelHeight = preferredHeight(sep) + preferredHeight(log)
                + insets.top + insets.bottom;
    }

    private int preferredHeight(JComponent component) {
        Insets insets = component.getInsets();
        return component.getPreferredSize().height + insets.top + insets.bottom;
    }

    public void append(final String line) {
        SwingUtils.runLater(() -> log.setStatusText(line));
    }

    public void appendLine(final String line) {
        SwingUtils.runLater(() -> log.setDetailText(line));
    }

    public void setProgress(final int percent) {
        SwingUtils.runLater(() -> log.setProgressValue(percent));
    }

    public void setSpinning(final boolean spinning) {
        SwingUtils.runLater(() -> log.setIndeterminate(spinning));
    }

    public void positionAbove(Rectangle bounds) {
        Rectangle r = new Rectangle();
        r.width = bounds.width;
        r.height = this.panelHeight;
        r.x = bounds.x;
        // The bottom edge lands on the top of bounds. For example, bounds.y 400 and panelHeight 60
        // give y 340, with bounds' left edge and width.
        r.y = bounds.y - this.panelHeight;
        setBounds(r);
    }
}
