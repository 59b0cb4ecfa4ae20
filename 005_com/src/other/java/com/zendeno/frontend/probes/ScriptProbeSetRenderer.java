/*
 * Draws one script probe per list row: an icon spanning two rows, the probe name as an emphasized
 * title, and the description below it. The apply hooks pass selection colors on to the extra
 * labels.
 */
package com.zendeno.frontend.probes;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.quicksearch.ListEntryLabel;
import com.welneria.framework.gui.quicksearch.ListEntryRenderer;
import com.zendeno.b.probe.ScriptProbe;
import com.zendeno.frontend.DialogUtil;

import java.awt.Color;
import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;

import com.jidesoft.swing.StyledLabel;

import net.miginfocom.swing.MigLayout;

public class ScriptProbeSetRenderer extends ListEntryRenderer {
  /**
   * Loaded once, then shared by every renderer instance and row.
   */
  private static final Icon probesIcon = DialogUtil.loadIcon("probes_32.png");

  private JLabel nameLabel;
  private StyledLabel descriptionLabel;

  public ScriptProbeSetRenderer() {
    nameLabel = new JLabel();
    ListEntryLabel titleLabel = SwingLafUtils.emphasize(getTitleLabel());
    descriptionLabel = new StyledLabel();
    descriptionLabel.setOpaque(false);

    // The icon label spans both rows. The title wraps, so the description starts the second row in
    // the growing column.
    setLayout(new MigLayout("fillx, insets 4", "[]8[grow, fill]", "[]6[]"));
    add(nameLabel, "spany 2");
    add(titleLabel, "wrap");
    add(descriptionLabel);
  }

  @Override
  public Component getListCellRendererComponent(JList list, Object value, int i, boolean isSelected, boolean cellHasFocus) {
    super.getListCellRendererComponent(list, value, i, isSelected, cellHasFocus);
    // Only selected rows are opaque, so unselected rows leave the list background visible.
    setOpaque(isSelected);

    // The list must hold ScriptProbe values; any other value raises ClassCastException.
    ScriptProbe scriptProbe = (ScriptProbe)value;

    getTitleLabel().setText(scriptProbe.getName());
    updateRow(list, i);

    String description = scriptProbe.getDescription();
    // An empty description shows "[No description set]" instead of a blank line.
    descriptionLabel.setText(description.length() > 0 ? description : "[No description set]");
    nameLabel.setIcon(probesIcon);

    return this;
  }

  @Override
  protected void applyForeground(Color color) {
    super.applyForeground(color);
    descriptionLabel.setForeground(color);
  }

  @Override
  protected void applyBackground(Color color) {
    super.applyBackground(color);
    nameLabel.setBackground(color);
    descriptionLabel.setBackground(color);
  }
}
