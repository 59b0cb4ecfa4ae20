/*
 * Builds the white header shown above a comparison: its title in a larger bold font across two
 * columns, then one label-and-value row for each property that has a label. A single
 * GridBagConstraints is shared between buildHeader and addRow. Each row advances it, so rows stack
 * in the iteration order of the properties map.
 */
package com.zendeno.frontend.comparison.ui;

import com.common.ui.system.SystemChecks;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ComparisonHeaderPanel extends JPanel {

  private ComparisonView view;

  public ComparisonHeaderPanel(ComparisonView view) {
    this.view = view;
    buildHeader();
  }

  private void buildHeader() {
    setBackground(Color.WHITE);
    setLayout(new GridBagLayout());
    // Padding of 2 at the top, 5 at each side and 10 at the bottom.
    setBorder(BorderFactory.createEmptyBorder(2, 5, 10, 5));

    ComparisonBuilder comparison = view.getComparison();
 
    GridBagConstraints c = new GridBagConstraints();
    c.fill = GridBagConstraints.HORIZONTAL;
    c.gridx = 0;
    c.gridy = 0;
    c.weightx = 1;
    c.gridwidth = 2;
    JLabel label = new JLabel(comparison.getTitle());
    {
      Font f = label.getFont();
      // Compact fonts scale the title by 1.1, others by 1.3; a 12 point font becomes 13.2 or 15.6.
      if (SystemChecks.useCompactFonts())
        f = f.deriveFont(Font.BOLD, 1.1f * f.getSize());
      else
        f = f.deriveFont(Font.BOLD, 1.3f * f.getSize());
      label.setFont(f);
    }
    c.insets.bottom = 5;
    add(label, c);
    c.insets.bottom = 0;
    c.insets.top = 3;
    c.gridy++;

    for (ComparisonProperty ctx : comparison.getProperties().values()) {
      String text = ctx.getLabel();
      // Properties whose label is null get no row here.
      if (text != null) {
        addRow(ctx, c);
      }
    }
  }

  /**
   * Places the label and a colon in column 0, and the value in column 1, which takes the extra
   * width. It then resets gridx to 0, moves gridy down and restores gridwidth 2, leaving c ready
   * for the next row.
   */
  private void addRow(ComparisonProperty item, GridBagConstraints c) {
    c.gridwidth = 1;
    c.weightx = 0;
    c.insets.right = 10;
    add(new JLabel(item.getLabel() + ":"), c);

    c.insets.right = 0;
    c.gridx++;
    c.weightx = 1;
    JLabel label = new JLabel(item.getText());
    Icon icon = item.getIcon();
    if (icon != null) {
      label.setIcon(icon);
      // An 8 pixel gap separates the icon from the value text.
      label.setIconTextGap(8);
    }
    add(label, c);

    c.gridx = 0;
    c.gridy++;
    c.gridwidth = 2;
  }
}
