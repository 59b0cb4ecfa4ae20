/*
 * Renders each SnapshotFile in a list as a count badge on the left, spanning two rows, with the
 * bold file name above the formatted time on the right. A DefaultListCellRenderer is configured
 * for every cell only to borrow the look-and-feel colours and border, which are then copied onto
 * this panel and its children. Quick-search highlight calls are forwarded to the name label. The
 * badge shows the snapshot's 1-based position in the owning panel's comparisons.
 */
package com.zendeno.frontend.comparison;

import com.welneria.framework.gui.quicksearch.HighlightLabel;
import com.welneria.framework.gui.quicksearch.HighlightRenderer;
import com.welneria.framework.gui.quicksearch.SearchListCellRenderer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;

public class SnapshotCellRenderer extends JPanel implements HighlightRenderer {

  private SnapshotListPanel panel;
  private DefaultListCellRenderer defaultRenderer;
  private SearchListCellRenderer nameLabel;
  private JLabel dateLabel;
  private ComparisonCountBadge label;
  
  public SnapshotCellRenderer(SnapshotListPanel panel) {
    super(false);

    this.panel = panel;

    defaultRenderer = new DefaultListCellRenderer();

    label = new ComparisonCountBadge();
    nameLabel = new SearchListCellRenderer();
    nameLabel.setOpaque(false);
    nameLabel.putClientProperty(HighlightLabel.OPAQUE_KEY, Boolean.TRUE);
    nameLabel.setFont(nameLabel.getFont().deriveFont(Font.BOLD));
    dateLabel = new JLabel();

    this.setLayout(new GridBagLayout());
    GridBagConstraints c = new GridBagConstraints();
    c.gridx = 0;
    c.gridy = 0;
    c.gridheight = 2;
    c.anchor = GridBagConstraints.WEST;
    c.insets.top = 2;
    c.insets.bottom = 2;
    c.insets.right = 5;
    // The badge takes column 0 across both rows, with a 5-pixel gap to the text on its right.
    add(label, c);

    // The same constraints object is reused for column 1: the name on row 0 and the date on row 1,
    // both stretching horizontally.
    c.insets.bottom = 0;
    c.insets.right = 0;
    c.weightx = 1.0;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.gridheight = 1;
    c.gridx = 1;
    this.add(nameLabel, c);
    c.gridy = 1;
    c.insets.top = 0;
    c.insets.bottom = 2;
    this.add(dateLabel, c);

  }
  
  @Override
  public Dimension getPreferredSize() {
    Dimension size = nameLabel.getPreferredSize();
    // The size is summed from the children rather than asked of the layout: width is the name plus
    // the badge plus 9 pixels, and height is the name plus the date plus 4 for the 2-pixel top and
    // bottom insets.
    size.width += label.getPreferredSize().width + 9;
    size.height += dateLabel.getPreferredSize().height + 4;
    return size;
  }

  @Override
  public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {

    nameLabel.updateHighlight(list, index);

    // The cell is opaque only when selected, so the selection background set below is painted;
    // unselected cells show the list through.
    setOpaque(isSelected);

    // Called only for its side effect of setting selection colours and border; the component it
    // returns is discarded.
    defaultRenderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

    // The list model must hold SnapshotFile values, or this cast fails.
    SnapshotFile file = (SnapshotFile) value;
    nameLabel.setText(file.getFile().getName());
    dateLabel.setText(file.getFormattedTime());
    // An index of 0 shows 1; a result of -1 becomes 0, which blanks the badge.
    label.setCount(panel.getPanel().getComparisons().indexOfSnapshot(file) + 1);
    
    setBackground(defaultRenderer.getBackground());

    Color color = defaultRenderer.getForeground();
    label.setForeground(color);
    nameLabel.setForeground(color);
    dateLabel.setForeground(color);
    setBorder(defaultRenderer.getBorder());
    return this;
  }

  // {{ HighlightRenderer

  @Override
  public void setHighlight(String filter, int contentType) {
    nameLabel.setHighlight(filter, contentType);
  }

  @Override
  public void setCaseSensitive(boolean val) {
    nameLabel.setCaseSensitive(val);
  }

  @Override
  public void clearHighlight() {
    nameLabel.clearHighlight();
  }

  @Override
  public String getText() {
    return nameLabel.getText();
  }
  // }} HighlightRenderer

}
