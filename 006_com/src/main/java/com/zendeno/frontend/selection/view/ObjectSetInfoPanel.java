/*
 * Summary area for the current object set: a wrapping description, a detail line and two inline
 * buttons, one to calculate retained and deep sizes and one to use retained objects.
 * AbstractSelectionPanel passes it a SelectionStep through setInfo, which moves the work onto the
 * event dispatch thread before updateInfo decides which buttons to show. The buttons act through
 * CalculateSizesAction and UseRetainedAction, which reach back through the owner, calculateButton
 * and retainedButton fields.
 */
package com.zendeno.frontend.selection.view;

import com.welneria.framework.gui.ColorPalette;
import com.welneria.framework.gui.Edge;
import com.welneria.framework.gui.listedit.panels.StyledPanel;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.WrappingTextLabel;
import com.welneria.framework.platform.SystemUtil;
import com.zendeno.frontend.heapwalker.SelectionStep;

import java.awt.Color;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

public class ObjectSetInfoPanel extends StyledPanel {
    private WrappingTextLabel messageLabel;
    private JLabel statusLabel;
    /**
     * Package-private so the two actions can disable their own button and reach the owning
     * selection panel.
     */
    ColorPalette calculateButton;
    ColorPalette retainedButton;
    AbstractSelectionPanel owner;

    public ObjectSetInfoPanel(AbstractSelectionPanel owner) {
        this.owner = owner;
        createComponents();
        layoutComponents();
    }

    public void setInfo(final SelectionStep info) {
        // Swing components must be changed on the event dispatch thread, so calls from other
        // threads are posted as UpdateInfoTask.
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new UpdateInfoTask(this, info));
        } else {
            updateInfo(info);
        }
    }

    public void setMessage(String message) {
        statusLabel.setText(message);
    }

    @Override
    public void setBackground(Color background) {
        super.setBackground(background);
        if (messageLabel != null) {
            messageLabel.setBackground(background);
        }
    }

    private void createComponents() {
        messageLabel = new WrappingTextLabel("Waiting for new object set ...");
        statusLabel = new JLabel();
        calculateButton = new ColorPalette("Calculate retained and deep sizes",
            new CalculateSizesAction(this));
        calculateButton.setName("calculateSizes");
        retainedButton = new ColorPalette("Use retained objects",
            new UseRetainedAction(this));
        retainedButton.setName("useRetainedObjects");

        Font currentFont = messageLabel.getFont();
        // On macOS the description is bold at 1.1 times size, and the status and buttons use a
        // bold font at 0.8 times size; elsewhere only the description changes, to bold at 1.3
        // times size.
        if (SystemUtil.isMacOs()) {
            messageLabel.setFont(currentFont.deriveFont(Font.BOLD, 1.1f * currentFont.getSize()));
            Font smallBold = currentFont.deriveFont(Font.BOLD, 0.8f * currentFont.getSize());
            statusLabel.setFont(smallBold);
            calculateButton.setFont(smallBold);
            retainedButton.setFont(smallBold);
        } else {
            messageLabel.setFont(currentFont.deriveFont(Font.BOLD, 1.3f * currentFont.getSize()));
        }
    }

    private void layoutComponents() {
        // hidemode 3 makes hidden buttons take no space, so the status line closes up when
        // updateInfo hides them.
        setLayout(new MigLayout(SwingUtils.mediumInsetsSpec(Edge.TOP) + ", hidemode 3", "[grow]", "[][]"));
        add(messageLabel, "growx");
        add(statusLabel, "newline, split");
        add(calculateButton);
        add(retainedButton, "gapleft 7");
    }

    /**
     * Example: set number 3 with an unselected step shows the detail followed by ", " and the
     * calculate button; set number 0 hides both buttons and drops the comma. The retained button
     * also needs an open snapshot.
     */
    final void updateInfo(SelectionStep info) {
        boolean hasObjectSet = (owner.getView().getHeapWalker().getCurrentObjectSet().getSetNumber() > 0);
        boolean isCalculated = (hasObjectSet && !info.isSelected());
        statusLabel.setText(info.getDetail() + (isCalculated ? ", " : ""));
        messageLabel.setText(info.getDescription());
        calculateButton.setVisible(isCalculated);
        retainedButton.setVisible(hasObjectSet && owner.getView().getHeapWalker().isSnapshotOpen());
    }

    public void setButtonsEnabled(boolean enabled) {
        calculateButton.setEnabled(enabled);
        retainedButton.setEnabled(enabled);
    }
}
