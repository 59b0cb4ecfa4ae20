/*
 * List cell renderer that shows each custom probe as an icon, its name in bold and its description
 * below the name. Search-match highlighting comes from the HighlightCellRenderer base. One
 * instance serves every cell: getListCellRendererComponent rewrites the name, description and icon
 * and then returns itself. Foreground and background colours applied by the base class are passed
 * on to the extra labels.
 */
package com.zendeno.frontend.probes;

import com.welneria.framework.gui.MultiLineLabel;
import com.welneria.framework.gui.quicksearch.SearchListCellRenderer;
import com.welneria.framework.gui.quicksearch.HighlightCellRenderer;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.probe.CustomProbe;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;

import net.miginfocom.swing.MigLayout;

public class ProbeSetCellRenderer extends HighlightCellRenderer
{

	private static final Icon PROBE_ICON = FrontendUtil.loadIcon("probes_32.png");

	private JLabel nameLabel = new JLabel();
	private MultiLineLabel descriptionLabel;

	public ProbeSetCellRenderer()
	{
		// This local variable hides the nameLabel field. The local is the base class's search
		// renderer, which displays the probe name; the field is the label that carries the icon.
		SearchListCellRenderer nameLabel = getRenderer();
		nameLabel.setFont(nameLabel.getFont().deriveFont(Font.BOLD));
		nameLabel.setBackground(Color.WHITE);

		descriptionLabel = new MultiLineLabel();
		descriptionLabel.setBackground(Color.WHITE);
		setLayout(new MigLayout("fillx, insets 4", "[]8[grow, fill]", "[]6[]"));
		// The icon label spans both rows. The name goes into the first row of the second column
		// and the description into the row below it.
		add(this.nameLabel, "spany 2");
		add(nameLabel, "wrap");
		add(descriptionLabel);
	}

	@Override
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
	                                              boolean cellHasFocus)
	{
		super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		// The cell is opaque only when selected, so the selection background is painted only for
		// the selected row.
		setOpaque(isSelected);
		// Values must be CustomProbe instances; any other value throws ClassCastException.
		CustomProbe probe = (CustomProbe) value;
		getRenderer().setText(probe.getName());
		// Highlighting is updated after the name text has been set.
		updateHighlight(list, index);
		String description = probe.getDescription();
		// An empty description shows a placeholder. A null description throws NullPointerException
		// on length().
		descriptionLabel.setText(description.length() > 0 ? description : "[No description set]");
		nameLabel.setIcon(PROBE_ICON);
		return this;
	}

	@Override
	protected void applyForeground(Color c)
	{
		super.applyForeground(c);
		descriptionLabel.setForeground(c);
	}

	@Override
	protected void applyBackground(Color c)
	{
		super.applyBackground(c);
		nameLabel.setBackground(c);
		descriptionLabel.setBackground(c);
	}
}
