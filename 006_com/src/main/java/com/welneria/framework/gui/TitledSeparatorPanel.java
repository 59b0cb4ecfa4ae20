package com.welneria.framework.gui;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

/**
 * A panel that displays a title with a horizontal separator line going across.
 */
@SuppressWarnings("serial")
public class TitledSeparatorPanel extends JPanel
{
    /**
     * Construct a new titled separator with the passed title.
     * @param title Title to place left of the line.
     */
    public TitledSeparatorPanel(String title)
    {
        super();

        // Zero insets; the second column grows and fills, so the separator takes all width right
        // of the title.
        setLayout(new MigLayout("insets 0", "[][grow, fill]", "[]"));

        JLabel label = new JLabel(title);
        // Font and color come from the look and feel's titled border keys, so the title matches
        // titled borders.
        label.setFont(UIManager.getFont("TitledBorder.font"));
        label.setForeground(UIManager.getColor("TitledBorder.titleColor"));
        
        add(label, null);
        add(new JSeparator(JSeparator.HORIZONTAL), null);
    }

}
