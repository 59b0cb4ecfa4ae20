/*
 * Table cell renderer for recording profiles. It lays out a DefaultTableCellRenderer label,
 * showing the profile name beside a 24 pixel icon, next to an edit button. The button is visible
 * only in selected rows, and clicking it calls renameProfile on the owning ProfileTable. The
 * label's colours are copied onto the panel and the button so the whole cell follows the table's
 * selection colours.
 */
package com.zendeno.frontend.profiles;

import com.welneria.framework.gui.CommonIcons;
import com.welneria.framework.gui.TableCellRendererPanel;
import com.jidesoft.swing.JideButton;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.settings3.ProfileFilter;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import net.miginfocom.swing.MigLayout;

public class ProfileNameRenderer extends TableCellRendererPanel {
  private static final Icon RECORDING_ICON = DialogUtil.loadIcon("recording_profile_24.png");
  public static final int ICON_SIZE = 24;
  public static final int ICON_GAP = 8;
  private DefaultTableCellRenderer nameRenderer = new DefaultTableCellRenderer();
  private JideButton renameButton;

  public ProfileNameRenderer(final ProfileTable table) {
    super();
    nameRenderer.setIcon(RECORDING_ICON);
    nameRenderer.setIconTextGap(ICON_GAP);
    renameButton = new JideButton(CommonIcons.editIcon);
    renameButton.setButtonStyle(2);
    renameButton.setToolTipText(FrontendMessages.getMessage("rename.recording.profile.description"));
    renameButton.addActionListener(event -> table.renameProfile());
    setLayout(new MigLayout("insets 2", "[]unrel[]"));
    add(nameRenderer);
    add(renameButton);
  }

  @Override
  public void updateUI() {
    super.updateUI();
    // nameRenderer is null when updateUI runs before field initialisers, for example when a
    // superclass constructor calls it. The border is moved to the panel so that it frames the
    // whole cell rather than just the label.
    if (nameRenderer != null && nameRenderer.getBorder() != null) {
      // Move the renderer's border to this panel, only while the renderer still has one
      setBorder(nameRenderer.getBorder());
      nameRenderer.setBorder(null);
    }
  }

  @Override
  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
    ProfileFilter filter = (ProfileFilter) value;
    if (value != null) {
      // hasFocus is passed as false so the label draws no focus border of its own inside the
      // panel. A null value skips this block and leaves the previous contents.
      nameRenderer.getTableCellRendererComponent(table, filter.getName(), isSelected, false, row, column);
      nameRenderer.setText(filter.getName());
      nameRenderer.invalidate();
      setBackground(nameRenderer.getBackground());
      setForeground(nameRenderer.getForeground());
      renameButton.setBackground(nameRenderer.getBackground());
      renameButton.setVisible(isSelected);
      invalidate();
      validate();
    }
    return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
  }

}
