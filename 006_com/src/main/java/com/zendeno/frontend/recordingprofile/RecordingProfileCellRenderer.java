/*
 * Table cell renderer that draws each recording profile as an icon and name, with an edit button
 * beside it that is visible only on selected rows. An inner DefaultTableCellRenderer supplies the
 * icon, text and selection colors. This panel copies that renderer's background and foreground so
 * the whole cell matches. The button's action goes through RenameActionListener to
 * RecordingProfileListPanel.renameProfile.
 */
package com.zendeno.frontend.recordingprofile;

import com.welneria.framework.gui.IconLoader;
import com.welneria.framework.gui.TableCellRendererPanel;
import com.jidesoft.swing.JideButton;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.settings.FeatureSet;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import net.miginfocom.swing.MigLayout;

public class RecordingProfileCellRenderer extends TableCellRendererPanel {

  /**
   * ICON_GAP plus ICON_SIZE gives 8 + 24 = 32 pixels, the left padding RecordingProfileEditor uses
   * to line its content up with the profile name.
   */
  public static final int ICON_GAP = 8;

  public static final int ICON_SIZE = 24;

  private static final Icon RECORDING_ICON = FrontendUtil.loadImage("recording_profile_24.png");

  /**
   * Renders the icon and the name of the recording profile.
   */
  private DefaultTableCellRenderer defaultRenderer;

  private JideButton renameButton;

  public RecordingProfileCellRenderer(RecordingProfileListPanel profilesPanel) {
    defaultRenderer = new DefaultTableCellRenderer();

    // The panel takes over the inner renderer's border and the inner renderer drops its own, so
    // the border is drawn once around the whole cell.
    setBorder(defaultRenderer.getBorder());
    defaultRenderer.setBorder(null);
    defaultRenderer.setIcon(RECORDING_ICON);
    defaultRenderer.setIconTextGap(ICON_GAP);

    renameButton = new RenameButton(this, IconLoader.editIcon16);
    renameButton.setButtonStyle(2);
    renameButton.setToolTipText("Rename recording profile");
    renameButton.addActionListener(new RenameActionListener(this, profilesPanel));

    setLayout(new MigLayout("insets 2", "[]unrel[]"));
    add(defaultRenderer);
    add(renameButton);
  }

  @Override
  public Component getTableCellRendererComponent(
      JTable table,
      Object value,
      boolean selected, boolean hasFocus, int row, int column) {

    FeatureSet recordingProfile = (FeatureSet) value;

    // hasFocus is passed as false so the inner renderer never draws a focus border of its own
    // inside the panel.
    defaultRenderer.getTableCellRendererComponent(table, recordingProfile.getName(), selected, false, row, column);
    defaultRenderer.setText(recordingProfile.getName());
    defaultRenderer.invalidate();

    setBackground(defaultRenderer.getBackground());
    setForeground(defaultRenderer.getForeground());

    renameButton.setBackground(defaultRenderer.getBackground());
    renameButton.setVisible(selected);

    // The layout is redone after the text and the button visibility change, so MigLayout positions
    // the children for this row before it is painted.
    invalidate();
    validate();
    return super.getTableCellRendererComponent(table, value, selected, hasFocus, row, column);
  }
}
