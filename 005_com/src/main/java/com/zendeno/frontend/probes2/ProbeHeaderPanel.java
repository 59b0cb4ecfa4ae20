/*
 * Header that shows the probe name, emphasized, above its tooltip text in a small font. A push gap
 * moves both toward the right, and the probe's disabled icon sits beside them spanning both rows.
 */
package com.zendeno.frontend.probes2;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.SwingUtils;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

public class ProbeHeaderPanel extends JPanel {

	public ProbeHeaderPanel(GcTabContainer container) {
		setOpaque(false);

		ProbeModel desc = container.getProbeConfig();
		JLabel name = SwingLafUtils.emphasize(new JLabel(desc.getName()));
		name.setHorizontalTextPosition(SwingConstants.RIGHT);
		JLabel tooltip = new JLabel(desc.getTooltip());
		tooltip.setHorizontalTextPosition(SwingConstants.RIGHT);
		tooltip.setFont(UIManager.getFont("small.font"));
		JLabel icon = new JLabel(desc.getDisabledIcon());
		
		// The first column grows and fills, and the icon column is 8 pixels away. The tooltip is
		// capped at 400 pixels wide so long text does not widen the header.
		setLayout(new MigLayout("fillx, insets 2", "[grow, fill]8[]", "[]2[]"));
		
		add(name, "gapleft push");
		add(icon, "spany 2, aligny top, wrap");
		add(tooltip, "gapleft push, wmax 400");
	}
}
