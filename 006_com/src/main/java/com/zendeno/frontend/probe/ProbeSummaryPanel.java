/*
 * Builds a transparent header for a probe detail view. A bold name and a smaller description sit
 * in a growing left column, and the probe's large icon sits on the right, spanning both rows.
 */
package com.zendeno.frontend.probe;

import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

/**
 * Header panel that shows the name, description and icon of a probe.
 */
public class ProbeSummaryPanel extends JPanel {

  public ProbeSummaryPanel(ProbeDetailView view) {
    setOpaque(false);

    ProbeSettings probe = view.getNode();
    JLabel nameLabel = new JLabel(probe.getName());
    nameLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
    Font font = nameLabel.getFont();
    nameLabel.setFont(font.deriveFont(Font.BOLD));

    JLabel descriptionLabel = new JLabel(probe.getDescription());
    descriptionLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
    Font descFont = descriptionLabel.getFont();
    // Two points below the label's default size, so 12 becomes 10. The float cast selects
    // deriveFont(float), because deriveFont(int) would set a style instead.
    int fontSize = descFont.getSize()-2;
    descriptionLabel.setFont(descFont.deriveFont((float) fontSize));

    JLabel iconLabel = new JLabel(probe.getLargeIcon());

    setLayout(new MigLayout("fillx, insets 2", "[grow, fill]8[]", "[]2[]"));
    add(nameLabel, "gapleft push");
    add(iconLabel, "spany 2, aligny top, wrap");
    add(descriptionLabel, "gapleft push, wmax 400");
  }
}
