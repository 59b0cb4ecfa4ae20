/*
 * Builds the header above a probe's views from its configuration: a bold title, a smaller
 * description below it, and the subtitle in a right-hand column spanning both rows.
 */
package com.zendeno.frontend.probe;

import com.welneria.framework.gui.EdtRunner;
import com.welneria.framework.gui.LabelStyles;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

public class ProbeHeaderPanel extends JPanel {
  public ProbeHeaderPanel(ProbePanel panel) {
    this.setOpaque(false);
    DetailRequest request = panel.getConfig();
    JLabel titleLabel = EdtRunner.makeBold(new JLabel(request.getTitle()));
    titleLabel.setHorizontalTextPosition(4);
    JLabel descLabel = new JLabel(request.getDescription());
    descLabel.setHorizontalTextPosition(4);
    LabelStyles.apply(descLabel, (l) -> {
      l.setFont(UIManager.getFont("small.font"));
    });
    JLabel subtitleLabel = new JLabel(request.getSubtitle());
    // The first column grows and fills, followed by an 8 px gap and a natural-width column for the
    // subtitle; the two rows are 2 px apart.
    this.setLayout(new MigLayout("fillx, insets 2", "[grow, fill]8[]", "[]2[]"));
    this.add(titleLabel, "gapleft push");
    this.add(subtitleLabel, "spany 2, aligny top, wrap");
    // The description is capped at 400 px wide so a long text cannot widen the header.
    this.add(descLabel, "gapleft push, wmax 400");
  }
}
