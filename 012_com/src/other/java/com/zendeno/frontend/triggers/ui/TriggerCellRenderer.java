/*
 * Renders each trigger as a two-line list cell: a 32-pixel type icon on the left, the type name in
 * bold, and the trigger description below it, all greyed out when the trigger is disabled. One
 * panel instance is reused for every row. A hidden DefaultListCellRenderer is run for each row
 * only to pick up the look-and-feel's selection colours and focus border, which are then copied
 * onto the panel and its labels.
 */
package com.zendeno.frontend.triggers.ui;

import com.app.common.ui.PanelListCellRenderer;
import com.zendeno.frontend.triggers.Trigger;
import com.zendeno.frontend.triggers.TriggerType;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;

import net.miginfocom.swing.MigLayout;

@SuppressWarnings("serial")
public class TriggerCellRenderer extends PanelListCellRenderer {

   private DefaultListCellRenderer defaultRenderer;
   private JLabel nameLabel;
   private LineLabel primaryLine;
   private LineLabel secondaryLine;


   public TriggerCellRenderer() {
      defaultRenderer = new DefaultListCellRenderer();

      nameLabel = new JLabel();

      primaryLine = new LineLabel();
      primaryLine.setFont(primaryLine.getFont().deriveFont(Font.BOLD));
      primaryLine.setBackground(Color.WHITE);

      secondaryLine = new LineLabel();
      secondaryLine.setBackground(Color.WHITE);

      setLayout(new MigLayout("fillx, insets 4", "[]8[grow, fill]", "[]6[]"));
      add(nameLabel, "spany 2");
      add(primaryLine, "wrap");
      add(secondaryLine, "wrap");
   }


   public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
         boolean cellHasFocus) {
      // Only selected rows paint a background.
      setOpaque(isSelected);
      defaultRenderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

      // The list must hold Trigger values; anything else fails this cast.
      Trigger trigger = (Trigger) value;

      TriggerType type = TriggerType.fromTrigger(trigger);
      boolean enabled = trigger.isEnabled();

      primaryLine.setEnabled(enabled);
      secondaryLine.setEnabled(enabled);
      nameLabel.setEnabled(enabled);

      primaryLine.setText(type.toString());
      secondaryLine.setText(trigger.getDescription());
      nameLabel.setIcon(type.getIcon32());

      Color color = defaultRenderer.getBackground();
      setBackground(color);
      primaryLine.setLineBackground(color);
      secondaryLine.setLineBackground(color);

      color = defaultRenderer.getForeground();
      nameLabel.setForeground(color);
      primaryLine.setForeground(color);
      secondaryLine.setForeground(color);

      setBorder(defaultRenderer.getBorder());

      // The reused panel is laid out again because its text changes from row to row.
      invalidate();
      validate();

      return this;
   }

}
