/*
 * Shows wizard progress beneath a horizontal separator, using a ProgressPanel with status text,
 * detail text, a progress value and a busy mode. Each setter wraps its value in a small Runnable
 * and queues it with SwingUtilities.invokeLater, so the panel is only updated on the event
 * dispatch thread, whichever thread calls the setter. The panel's height is computed once, at
 * construction, and positionAbove uses it to place the panel directly over a given area.
 */
package com.welneria.framework.wizard;

import com.welneria.framework.gui.ProgressPanel;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;

public class WizardPanel extends JPanel {

    ProgressPanel content;
    private int fixedHeight;

    public WizardPanel() {
        content = new ProgressPanel(true);

        setLayout(new BorderLayout());

        JSeparator newFileSeparator = new JSeparator(JSeparator.HORIZONTAL);
        newFileSeparator.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 0));
        add(newFileSeparator, BorderLayout.NORTH);
        add(content, BorderLayout.CENTER);

        Insets insets = getInsets();
        // Fixed from preferred sizes at construction, so later changes to the content's preferred
        // size do not resize the panel.
        fixedHeight = preferredHeight(newFileSeparator) + preferredHeight(content) + insets.top + insets.bottom;
    }

    private int preferredHeight(JComponent component) {
        Insets insets = component.getInsets();
        return component.getPreferredSize().height + insets.top + insets.bottom;
    }

    public void setTitle(String phase) {
        SwingUtilities.invokeLater(new SetTitleTask(this, phase));
    }

    public void setSubtitle(final String description) {
        SwingUtilities.invokeLater(new SetSubtitleTask(this, description));
    }

    public void setProgress(final int step) {
        SwingUtilities.invokeLater(new SetProgressTask(this, step));
    }

    public void setBusy(final boolean busy) {
        SwingUtilities.invokeLater(new SetBusyTask(this, busy));
    }

    /**
     * Example: for bounds at y=300 with width 400 and a fixedHeight of 60, the panel is placed at
     * y=240 with width 400 and height 60, so it ends where the bounds begin.
     */
    public void positionAbove(Rectangle bounds) {
        Rectangle taskBounds = new Rectangle();
        taskBounds.width = bounds.width;
        taskBounds.height = fixedHeight;
        taskBounds.x = bounds.x;
        taskBounds.y = bounds.y - fixedHeight;
        setBounds(taskBounds);
    }
}
