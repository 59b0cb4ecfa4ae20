/*
 * Renders a recording profile table cell as a panel that holds an icon label with the profile name
 * and a rename button. A DefaultTableCellRenderer is reused to pick up the table's selection
 * colors and border, which the panel then copies. The rename button shows only in the selected row
 * and asks the profile list to rename its selected entry.
 */
package com.zendeno.frontend.recordingprofile;

import com.welneria.framework.gui.GuiIcons;
import com.welneria.framework.gui.TableCellRendererPanel;
import com.jidesoft.swing.JideButton;
import com.zendeno.frontend.IconLoader;
import com.zendeno.export.RecordingProfile;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import net.miginfocom.swing.MigLayout;

/**
 * Table cell renderer for recording profile names with a rename button.
 */
public class ProfileCellRenderer extends TableCellRendererPanel {
   public static final int GAP = 8;
   public static final int ICON_SIZE = 24;
   private static final Icon ICON = IconLoader.loadIcon("recording_profile_" + ICON_SIZE + ".png");

   private DefaultTableCellRenderer labelRenderer = new DefaultTableCellRenderer();
   private JideButton renameButton;

   public ProfileCellRenderer(final RecordingProfileList recordingProfileList) {
      // The panel takes over the label renderer's border and the label drops its own, so one
      // border wraps both the label and the button.
      setBorder(labelRenderer.getBorder());
      labelRenderer.setBorder(null);
      labelRenderer.setIcon(ICON);
      labelRenderer.setIconTextGap(GAP);

      renameButton = new JideButton(GuiIcons.EDIT);
      renameButton.setButtonStyle(2);
      renameButton.setToolTipText("Rename recording profile");
      renameButton.addActionListener(e -> recordingProfileList.renameSelected());

      setLayout(new MigLayout("insets 2", "[]unrel[]"));
      add(labelRenderer);
      add(renameButton);
   }

   @Override
   public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
      RecordingProfile setting = (RecordingProfile) value;
      if (value != null) {
         // Runs the label renderer first so it sets the selection background and foreground that
         // are copied below. Focus is passed as false so the label draws no focus border of its
         // own.
         labelRenderer.getTableCellRendererComponent(table, setting.getName(), isSelected, false, row, column);
         labelRenderer.setText(setting.getName());
         labelRenderer.invalidate();
         setBackground(labelRenderer.getBackground());
         setForeground(labelRenderer.getForeground());
         renameButton.setBackground(labelRenderer.getBackground());
         renameButton.setVisible(isSelected);
         // Lays the panel out again, because the name length and the button's visibility can
         // differ from row to row.
         this.invalidate();
         this.validate();
      }

      return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
   }
}
