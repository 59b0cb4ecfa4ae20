package com.sylanex.widgets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

/**
 * A panel arrangement that contains a title with a separator to its right.
 */
public class TitledSeparatorPanel extends JPanel
{
  public TitledSeparatorPanel(String title)
  {
    // The title column takes its natural width and the separator column grows to fill the rest.
    setLayout(new MigLayout("insets 0", "[][grow, fill]", "[]"));

    // Match the titled border display
    JLabel titleLabel = new JLabel(title);
    // Uses the same font and color as titled borders so the two look alike side by side.
    titleLabel.setFont(UIManager.getFont("TitledBorder.font"));
    titleLabel.setForeground(UIManager.getColor("TitledBorder.titleColor"));
    
    add(titleLabel);
    add(new JSeparator(SwingConstants.HORIZONTAL));
  }
}
