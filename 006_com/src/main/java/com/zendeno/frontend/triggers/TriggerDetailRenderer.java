/*
 * Draws each trigger as a list cell with a large type icon spanning two rows, a bold title showing
 * the type name and an optional group ID, and the description underneath. A plain
 * DefaultListCellRenderer is configured for the same cell on every call, and its background,
 * foreground and border are copied so selection and focus look like an ordinary list row. One
 * renderer instance is reused for all cells, so every per-cell setting is reassigned on each call.
 */
package com.zendeno.frontend.triggers;

import com.welneria.framework.gui.hyperlink.ShadowedStyledLabel;
import com.welneria.framework.gui.quicksearch.HighlightCellRenderer;
import com.welneria.framework.gui.quicksearch.SearchListCellRenderer;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.trigger.Trigger;
import com.zendeno.trigger.TriggerType;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;

import net.miginfocom.swing.MigLayout;

/**
 * A list cell renderer for a {@link com.zendeno.trigger.Trigger} showing the trigger type and a detailed description.
 */
public class TriggerDetailRenderer extends HighlightCellRenderer {

  private final static Color GRAY=new Color(128,128,128);

  /**
   * Not displayed; it is only asked for the colors and border that the look and feel would give
   * the same cell.
   */
  private DefaultListCellRenderer delegateRenderer;

  private JLabel iconLabel;
  private ShadowedStyledLabel descriptionLabel;

  public TriggerDetailRenderer() {
    delegateRenderer=new DefaultListCellRenderer();

    iconLabel=new JLabel();

    SearchListCellRenderer searchRenderer=getRenderer();
    // Set once in the constructor, so the bold font applies to the title row of every cell.
    searchRenderer.setFont(searchRenderer.getFont().deriveFont(Font.BOLD));
    searchRenderer.setBackground(Color.WHITE);

    descriptionLabel=new ShadowedStyledLabel();
    descriptionLabel.setBackground(Color.WHITE);

    setLayout(new MigLayout("fillx, insets 4","[]8[grow, fill]","[]6[]"));
    add(iconLabel,"spany 2");
    add(searchRenderer,"wrap");
    add(descriptionLabel);
  }

  @Override
  public Component getListCellRendererComponent(JList l, Object trigger, int index, boolean sel, boolean hsq) {
    super.getListCellRendererComponent(l,trigger,index,sel,hsq);
    // Painted opaque only for selected rows; unselected rows leave the panel background unpainted.
    setOpaque(sel);

    delegateRenderer.getListCellRendererComponent(l,trigger,index,sel,hsq);

    Trigger trigger2=(Trigger)trigger;

    TriggerType type=TriggerType.findByTrigger(trigger2);
    boolean isEnabled=trigger2.isEnabled();

    SearchListCellRenderer searchRenderer=getRenderer();

    searchRenderer.setEnabled(isEnabled);
    descriptionLabel.setEnabled(isEnabled);
    // All three parts follow the trigger's enabled flag, so a disabled trigger shows a disabled
    // title, description and icon.
    iconLabel.setEnabled(isEnabled);

    StyledLabelBuilder builder=new StyledLabelBuilder();
    builder.add(type.toString());
    String groupId=trigger2.getGroupId();
    // An empty group ID adds nothing; a group ID "g1" gives a title of the type name followed by "
    // [Group ID g1]".
    if (groupId.length()>0) {
      // Gray applies only to unselected rows; a selected row passes no color for the group ID
      // text.
      Color color=sel ? null : GRAY;
      builder.add(" [Group ID ",color);
      builder.add(groupId,color);
      builder.add("]",color);
    }

    // The label is reused across cells, so style ranges from the previously drawn cell must be
    // removed before the builder adds the new ones.
    searchRenderer.clearStyleRanges();
    builder.configure(searchRenderer);
    updateHighlight(l,index);

    descriptionLabel.setText(trigger2.getDescription());

    iconLabel.setIcon(TriggerIcons.icon32(type));

    Color bg=delegateRenderer.getBackground();
    setBackground(bg);
    // Matches the description's shadow to the row background so it does not stand out on selected
    // rows.
    descriptionLabel.setShadowColor(bg);

    Color fg=delegateRenderer.getForeground();

    iconLabel.setForeground(fg);
    searchRenderer.setForeground(fg);
    descriptionLabel.setForeground(fg);

    setBorder(delegateRenderer.getBorder());

    return this;
  }

}
