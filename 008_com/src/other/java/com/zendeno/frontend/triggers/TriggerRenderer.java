/*
 * Draws a trigger as a two-row list cell. A 32-pixel type icon spans both rows beside a bold line
 * with the type name (plus a grey group tag when set) and a line with the description. The same
 * panel is reused for every row. A throwaway standard renderer supplies the selection-aware
 * colours and focus border, which are copied onto the panel and its labels. Disabled triggers grey
 * out all three labels.
 */
package com.zendeno.frontend.triggers;

import com.jidesoft.swing.StyledLabelBuilder;
import com.sylanex.gui.widgets.ListRendererPanel;
import com.sylanex.gui.widgets.labels.TextLabel;
import com.zendeno.trigger.Trigger;
import com.zendeno.trigger.TriggerType;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;

import net.miginfocom.swing.MigLayout;

public class TriggerRenderer extends ListRendererPanel {
  private static final Color GROUP_COLOR = new Color(128, 128, 128);
  /**
   * Used only to work out background, foreground and border for the current row's selection and
   * focus state.
   */
  private DefaultListCellRenderer defaultRenderer = new DefaultListCellRenderer();
  private JLabel iconLabel = new JLabel();
  private TextLabel styledLabel = new TextLabel();
  private TextLabel textLabel;

  public TriggerRenderer() {
    styledLabel.setFont(styledLabel.getFont().deriveFont(Font.BOLD));
    styledLabel.setBackground(Color.WHITE);
    textLabel = new TextLabel();
    textLabel.setBackground(Color.WHITE);

    setLayout(new MigLayout("fillx, insets 4", "[]8[grow, fill]", "[]6[]"));
    add(iconLabel, "spany 2");
    add(styledLabel, "wrap");
    add(textLabel);
  }

  public Component getListCellRendererComponent(JList list, Object value, int index,
                                                boolean isSelected, boolean cellHasFocus) {
    // Painted only when selected. Otherwise the list's own background shows through.
    setOpaque(isSelected);

    defaultRenderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

    Trigger trigger = (Trigger)value;
    TriggerType kind = TriggerType.typeOf(trigger);

    boolean enabled = trigger.isEnabled();
    styledLabel.setEnabled(enabled);
    textLabel.setEnabled(enabled);
    iconLabel.setEnabled(enabled);

    StyledLabelBuilder builder = new StyledLabelBuilder();
    builder.add(kind.toString());
    String groupId = trigger.getGroupId();
    // An empty group id means no group, and no tag is added. The id must not be null.
    if (groupId.length() > 0) {
      // On selected rows no grey is applied to the tag, so it keeps the line's normal colouring
      // against the selection background.
      Color color = isSelected ? null : GROUP_COLOR;
      builder.add(" [Group ID ", color);
      builder.add(groupId, color);
      builder.add("]", color);
    }
    // Style ranges from the previous row are cleared because the label is reused for every cell.
    styledLabel.clearStyleRanges();
    builder.configure(styledLabel);
    textLabel.setText(trigger.getDescription());
    iconLabel.setIcon(TriggerIcons.icon32(kind));

    Color background = defaultRenderer.getBackground();
    setBackground(background);
    styledLabel.applyBackground(background);
    textLabel.applyBackground(background);

    Color foreground = defaultRenderer.getForeground();
    iconLabel.setForeground(foreground);
    styledLabel.setForeground(foreground);
    textLabel.setForeground(foreground);
    setBorder(defaultRenderer.getBorder());
    return this;
  }
}
