/*
 * Draws each snapshot row of the snapshot list as one panel: an index on the left spanning two
 * rows, with the bold file name above the file time. For each cell a DefaultListCellRenderer first
 * works out the selection colours and border, which are then copied onto this panel and its
 * labels. The index comes from the snapshot's position in the selected comparison. The same panel
 * instance is returned for every cell.
 */
package com.zendeno.frontend.comparison;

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
import javax.swing.ListCellRenderer;

public class SnapshotCellRenderer extends JPanel implements ListCellRenderer {

  private SnapshotList owner;
  /**
   * Used only to borrow the look-and-feel background, foreground and border for the current cell
   * state.
   */
  private DefaultListCellRenderer defaultRenderer;
  private IndexLabel indexLabel;
  private JLabel nameLabel;
  private JLabel infoLabel;

  public SnapshotCellRenderer(SnapshotList owner) {
    this.owner = owner;
    defaultRenderer = new DefaultListCellRenderer();

    indexLabel = new IndexLabel();
    nameLabel = new JLabel();
    nameLabel.setFont(nameLabel.getFont().deriveFont(Font.BOLD));
    infoLabel = new JLabel();
    setLayout(new GridBagLayout());
    GridBagConstraints c = new GridBagConstraints();
    c.gridx = 0;
    c.gridy = 0;
    // The index label spans both text rows at the west edge; the right inset of 5 separates it
    // from the text column.
    c.gridheight = 2;
    c.anchor = GridBagConstraints.WEST;
    c.insets.top = 2;
    c.insets.bottom = 2;
    c.insets.right = 5;
    add(indexLabel, c);
    c.insets.bottom = 0;
    c.insets.right = 0;
    // The text column takes all extra width; name and time share column 1 on rows 0 and 1.
    c.weightx = 1;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.gridheight = 1;
    c.gridx = 1;
    add(nameLabel, c);
    c.gridy = 1;
    c.insets.top = 0;
    c.insets.bottom = 2;
    add(infoLabel, c);
  }

  @Override
  public Dimension getPreferredSize() {
    // Width is the name width plus the index width. Height adds the info label and 4 pixels,
    // matching the top and bottom insets of 2.
    Dimension pref = nameLabel.getPreferredSize();
    pref.width += indexLabel.getPreferredSize().width;
    pref.height += infoLabel.getPreferredSize().height + 4;
    return pref;
  }

  public Component getListCellRendererComponent(
      JList list,
      Object value,
      int index,
      boolean isSelected,
      boolean cellHasFocus) {

    // Opaque only when selected, so the selection background is painted while unselected rows let
    // the list show through.
    setOpaque(isSelected);

    defaultRenderer.getListCellRendererComponent(
        list, value, index, isSelected, cellHasFocus);

    Snapshot snap = (Snapshot)value;
    nameLabel.setText(snap.getFile().getName());
    infoLabel.setText(snap.getFileTime());

    // indexInComparison gives -1 when the snapshot is absent or nothing is selected, so the label
    // then receives 0. A snapshot at position 2 of the comparison shows 3.
    indexLabel.setIndex(owner.getController().getComparisonList().indexInComparison(snap) + 1);
    
    setBackground(defaultRenderer.getBackground());
    Color foreground = defaultRenderer.getForeground();
    indexLabel.setForeground(foreground);
    nameLabel.setForeground(foreground);
    infoLabel.setForeground(foreground);
    
    // The border taken from the default renderer carries its focus indication for this cell.
    setBorder(defaultRenderer.getBorder());

    return this;
  }
}
