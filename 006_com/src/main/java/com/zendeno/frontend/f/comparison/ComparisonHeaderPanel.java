/*
 * Builds, once in its constructor, the header shown above a comparison view. It shows a bold,
 * enlarged title from the comparison's data, followed by one name and value row per named entry.
 * The MigLayout has two columns and wraps after each pair, so each entry's name label and value
 * label share a row.
 */
package com.zendeno.frontend.f.comparison;

import com.welneria.framework.gui.Edge;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.platform.SystemUtil;

import java.awt.Color;
import java.awt.Font;
import java.util.Iterator;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class ComparisonHeaderPanel extends JPanel {
	private ComparisonPanel comparison;

	public ComparisonHeaderPanel(ComparisonPanel comparison) {
		this.comparison = comparison;
		buildLayout();
	}

	private void buildLayout() {
		if (SwingUtils.isAqua()) {
			setOpaque(false);
		}
		setBackground(Color.WHITE);
		setLayout(new MigLayout(SwingUtils.smallInsetsSpec(Edge.TOP) + ", wrap", "[]unrel[grow]", "[]unrel[][]"));

		ComparisonData data = comparison.getData();

		JLabel label = new JLabel(data.getTitle());
		Font font = label.getFont();

		Font derivedFont;
		if (SystemUtil.isMacOs()) {
			// The title uses 1.1 times the base size on macOS and 1.3 times elsewhere; a 13 pt
			// font becomes 14.3 or 16.9 pt.
			derivedFont = font.deriveFont(Font.BOLD, font.getSize() * 1.1f);
		} else {
			derivedFont = font.deriveFont(Font.BOLD, font.getSize() * 1.3f);
		}
		label.setFont(derivedFont);
		add(label, "spanx, wrap para");

		for (Iterator i = data.getEntries().values().iterator(); i.hasNext();) {
			ComparisonEntry entry = (ComparisonEntry) i.next();
			// An entry with a null name gets no row but stays in the data.
			if (entry.getName() == null) {
				continue;
			}

			addEntryRow(entry);
		}
	}

	private void addEntryRow(ComparisonEntry entry) {
		add(new JLabel(entry.getName() + ":"));
		JLabel label = new JLabel(entry.getDescription());
		Icon icon = entry.getIcon();
		if (icon != null) {
			label.setIcon(icon);
			label.setIconTextGap(8);
		}

		add(label);
	}
}
