/*
 * White panel on a GridBagLayout that shows the owner's comparison title as an enlarged bold
 * heading across two columns, then one name and value row per entry. A single GridBagConstraints
 * is shared and changed as rows are added, so each step restores the fields the next row relies
 * on.
 */
package com.zendeno.frontend.comparison.ui;

import com.zendeno.frontend.f.comparison.ComparisonEntry;
import com.sylanex.ui.util.Flags;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Collection;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ComparisonInfoPanel extends JPanel {
	private ComparisonPanel owner;

	public ComparisonInfoPanel(ComparisonPanel owner) {
		this.owner = owner;
		initLayout();
	}

	private void initLayout() {
		setBackground(Color.WHITE);
		setLayout(new GridBagLayout());
		setBorder(BorderFactory.createEmptyBorder(2, 5, 10, 5));
		ComparisonInfo info = owner.getInfo();

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.weightx = 1;
		gbc.gridwidth = 2;

		JLabel titleLabel = new JLabel(info.getTitle());
		Font font = titleLabel.getFont();
		// Compact mode scales the title font by 1.1 and other modes by 1.3, so a 12 point font
		// becomes 13.2 or 15.6 bold.
		if (Flags.isCompactMode()) {
			font = font.deriveFont(Font.BOLD, font.getSize() * 1.1f);
		}
		else {
			font = font.deriveFont(Font.BOLD, font.getSize() * 1.3f);
		}
		titleLabel.setFont(font);
		// Only the title gets extra space below it. Entry rows instead get 3 above.
		gbc.insets.bottom = 5;
		add(titleLabel, gbc);
		gbc.insets.bottom = 0;
		gbc.insets.top = 3;
		gbc.gridy++;

		Collection<ComparisonEntry> entries = info.getEntries().values();
		// Entries follow the map's iteration order, and entries with a null name are skipped.
		for (ComparisonEntry entry : entries) {
			if (entry.getName() != null) {
				addInfoRow(entry, gbc);
			}
		}
	}

	private void addInfoRow(ComparisonEntry entry, GridBagConstraints gbc) {
		gbc.gridwidth = 1;
		gbc.weightx = 0;
		gbc.insets.right = 10;
		// The name label sits in column 0 without stretching, with a 10 pixel gap to its right.
		// The value in column 1 takes the extra width.
		JLabel label = new JLabel(entry.getName() + ":");
		add(label, gbc);
		gbc.insets.right = 0;
		gbc.gridx = 1;
		gbc.weightx = 1;
		label = new JLabel(entry.getText());
		Icon icon = entry.getIcon();
		if (icon != null) {
			label.setIcon(icon);
			label.setIconTextGap(8);
		}
		add(label, gbc);
		// Reset to column 0 at full width and move down a row, so the next call starts a fresh
		// row.
		gbc.gridx = 0;
		gbc.gridy++;
		gbc.gridwidth = 2;
	}
}
