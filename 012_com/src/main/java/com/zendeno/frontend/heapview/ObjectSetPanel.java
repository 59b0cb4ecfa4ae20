/*
 * Shows the current object set inside the header's scroll pane: a wrapping bold label, a status
 * line and a "calculate deep size" button. Object-set updates made from any thread are moved onto
 * the event thread, where the label text, the status text and the button's visibility are set
 * together. The panel tracks the viewport width so long text wraps, and validateTree performs a
 * second layout pass that also revalidates the enclosing scroll pane so height changes reach it.
 * The button asks the controller for a sorted page sized to the current set.
 */
package com.zendeno.frontend.heapview;

import com.app.core.PlatformInfo;
import com.welneria.framework.gui.ActionButton;
import com.app.ui.WrappingLabelPanel;
import com.zendeno.frontend.heapwalker.ComponentBase;
import com.zendeno.frontend.heapwalker.HeapWalkerView;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;

public class ObjectSetPanel extends JPanel implements Scrollable {

    /**
     * Set while this panel revalidates itself; a nested validation revalidates the enclosing
     * scroll pane instead.
     */
    private boolean updating = false;

    private WrappingLabelPanel waitLabel;
    private JLabel statusLabel;
    private ActionButton calculateButton;
    private AbstractHeapViewPanel owner;

    public ObjectSetPanel(AbstractHeapViewPanel owner) {
        this.owner = owner;
        createComponents();
        layoutComponents();
    }

    /**
     * Calls made on the event thread apply at once; others are queued with invokeLater.
     */
    public void setObjectSet(final ComponentBase objectSet) {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    applyObjectSet(objectSet);
                }
            });
        }
        else {
            applyObjectSet(objectSet);
        }
    }

    public void setStatusText(String status) {
        statusLabel.setText(status);
    }

    /**
     * On the first pass the flag is raised and validate() runs again, re-entering this method.
     * That re-entry takes the else branch and revalidates the scroll pane, found as parent of the
     * viewport, so it only works while this panel is a JScrollPane's viewport view.
     */
    protected void validateTree() {
        super.validateTree();
        if (!updating) {
            updating = true;
            invalidate();
            validate();
            updating = false;
        }
        else {
            JScrollPane scrollPane = (JScrollPane)getParent().getParent();
            scrollPane.invalidate();
            scrollPane.validate();
        }
    }

    /**
     * Width follows the viewport so the label wraps; height does not, so overflow scrolls
     * vertically.
     */
    public boolean getScrollableTracksViewportWidth() {
        return true;
    }

    public boolean getScrollableTracksViewportHeight() {
        return false;
    }

    public int getScrollableUnitIncrement(Rectangle rect, int zero, int incr) {
        return 10;
    }

    public int getScrollableBlockIncrement(Rectangle rect, int zero, int incr) {
        return 50;
    }

    public Dimension getPreferredScrollableViewportSize() {
        return null;
    }

    /**
     * Can run before createComponents, for example during the superclass constructor, while
     * waitLabel is still null.
     */
    public void setBackground(Color color) {
        super.setBackground(color);
        if (waitLabel != null)
            waitLabel.setBackground(color);
    }

    private void createComponents() {
        waitLabel = new WrappingLabelPanel("Waiting for new object set ...");
        statusLabel = new JLabel();
        calculateButton = new ActionButton("calculate deep size", new AbstractAction() {
            public void actionPerformed(ActionEvent event) {
                // The enabled state is checked again before the request is made.
                if (calculateButton.isEnabled()) {
                    HeapWalkerView controller = owner.getContainer().getController();
                    controller.requestSortedPage(controller.getCurrentSet().size());
                }
            }
        });

        final Font font = waitLabel.getFont();
        // Under the Aqua look and feel the wait label is 1.1 times the base size and the status
        // line and button are 0.8 times; elsewhere only the wait label changes, to 1.3 times.
        if (PlatformInfo.isAquaLookAndFeel()) {
            waitLabel.setFont(font.deriveFont(Font.BOLD, (1.1f * font.getSize())));
            Font mini = font.deriveFont(Font.BOLD, (0.8f * font.getSize()));
            statusLabel.setFont(mini);
            calculateButton.setFont(mini);
        }
        else {
            waitLabel.setFont(font.deriveFont(Font.BOLD, (1.3f * font.getSize())));
        }
    }

    private void layoutComponents() {
        setLayout(new GridBagLayout());
        GridBagConstraints gc = new GridBagConstraints();
        gc.gridx = gc.gridy = 0;
        gc.insets = new Insets(2, 5, 0, 5);
        gc.anchor = GridBagConstraints.WEST;
        gc.fill = GridBagConstraints.HORIZONTAL;
        gc.weightx = 1.0;
        add(waitLabel, gc);

        // Row 1 ends up with zero top and bottom insets, because the second assignment overrides
        // the first.
        gc.insets.top = 2;
        gc.gridy += 1;
        gc.insets.top = gc.insets.bottom = 0;

        Box box = Box.createHorizontalBox();
        box.add(statusLabel);
        box.add(calculateButton);
        add(box, gc);
    }

    /**
     * The button, and the ", " that joins the status text to it, appear only when the given set is
     * non-empty and the controller's current set has at least one element.
     */
    private void applyObjectSet(ComponentBase objectSet) {
        boolean calculateVisible = !objectSet.isEmpty() &&
                owner.getContainer().getController().getCurrentSet().size() > 0;
        statusLabel.setText(objectSet.getDescription() + (calculateVisible ? ", " : ""));
        waitLabel.setText(objectSet.getLabelText());
        calculateButton.setVisible(calculateVisible);
    }

    public void setCalculateEnabled(boolean enabled) {
        calculateButton.setEnabled(enabled);
    }
}
