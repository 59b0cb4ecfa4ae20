/*
 * Builds a section header row: a title label in the look-and-feel's titled-border font and color,
 * then a separator stretched to fill the remaining width. When button text is given, it adds a
 * HeaderButton followed by a short separator 6 px wide. isOverActionButton lets a container that
 * paints this panel itself test whether a point hits that button.
 */
package com.welneria.framework.gui;

import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

/**
 * A simple panel which creates a section title with an optional button.
 */
public class TitlePanel extends JPanel {

    private static final int LEFT_GAP = 2;
    private static final int TOP_GAP = 1;

    private JLabel titleLabel;
    private HeaderButton actionButton;

    public TitlePanel(String title) {
        this(title, null);
    }

    public TitlePanel(String title, String buttonText) {
        setOpaque(false);
        setLayout(new MigLayout("insets 0, hidemode 3, gap 0"));

        titleLabel = new JLabel(title + " ");

        Font font = UIManager.getFont("TitledBorder.font");
        titleLabel.setFont(font);
        titleLabel.setForeground(UIManager.getColor("TitledBorder.titleColor"));

        add(titleLabel, "gapright rel");
        add(SwingLafUtils.createSeparator(), "pushx, growx, gaptop " + TOP_GAP);

        // Without button text, actionButton stays null; hasActionButton and isOverActionButton
        // both depend on that.
        if (buttonText != null) {
            actionButton = new HeaderButton(buttonText);
            add(actionButton, "gapleft " + LEFT_GAP + ", gapright " + LEFT_GAP);
            add(SwingLafUtils.createSeparator(), "w 6, gaptop " + TOP_GAP);
        }
    }

    public void setTitle(String title)
    {
        titleLabel.setText(title);
    }

    public boolean hasActionButton()
    {
        return  actionButton != null;
    }

    public HeaderButton getActionButton()
    {
        return actionButton;
    }

    public boolean isOverActionButton(int x, int y)
    {
        if (actionButton == null) {
            return false;
        }

        // The button bounds are in the context of the parent.
        int bx = actionButton.getX();
        int by = actionButton.getY();
        // Every edge is exclusive. With the button at x 50 and width 20, only x from 51 to 69
        // counts as inside.
        return x > bx &&
               x < bx + actionButton.getWidth() &&
               y > by &&
               y < by + actionButton.getHeight();
    }
}
