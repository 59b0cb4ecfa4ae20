/*
 * Two-row list cell for a trigger. The icon spans both rows, beside a bold line with the trigger
 * type and an optional gray group ID, and a second line with the trigger's description. On each
 * call a plain DefaultListCellRenderer is also run, only to get the look-and-feel's selection
 * colours and focus border, which are then copied onto this panel and its labels.
 */
package com.zendeno.frontend.triggers;

import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.quicksearch.ListRendererBase;
import com.welneria.framework.gui.quicksearch.StyledRenderLabel;
import com.jidesoft.swing.StyledLabel;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.frontend.panels.MessageBundle;
import com.zendeno.trigger.Trigger;
import com.zendeno.trigger.TriggerType;

import java.awt.Color;
import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;

import net.miginfocom.swing.MigLayout;

public class TriggerCellRenderer extends ListRendererBase {

	private static final Color GRAY = new Color(128, 128, 128);

	/**
	 * Never displayed; it only supplies the standard background, foreground and border for the
	 * current cell state.
	 */
	private DefaultListCellRenderer baseRenderer;
	
	private JLabel iconLabel;
	private StyledLabel nameLabel;

	public TriggerCellRenderer() {
		baseRenderer = new DefaultListCellRenderer();
		iconLabel = new JLabel();

		StyledRenderLabel triggerTypeLabel = SwingUtils.setBoldFont(createDetailLabel());
		nameLabel = new StyledLabel();
		nameLabel.setOpaque(false);
		
		setLayout(new MigLayout("fillx, insets 4", "[]8[grow, fill]", "[]6[]"));
		add(iconLabel, "spany 2");
		add(triggerTypeLabel, "wrap");
		add(nameLabel);
	}
	
	@Override
	public Component getListCellRendererComponent(JList list, Object trigger, int index, boolean isSelected, boolean cellHasFocus) {
		super.getListCellRendererComponent(list, trigger, index, isSelected, cellHasFocus);
		// Opaque only when selected, so unselected cells let the list background show through the
		// panel.
		setOpaque(isSelected);
		
		baseRenderer.getListCellRendererComponent(list, trigger, index, isSelected, cellHasFocus);
		
		Trigger artifact = (Trigger) trigger;
		TriggerType tt = TriggerType.typeOf(artifact);
		// A disabled trigger is shown by disabling all three labels.
		boolean enabled = artifact.isEnabled();
		
		StyledRenderLabel triggerTypeLabel = createDetailLabel();
		
		triggerTypeLabel.setEnabled(enabled);
		nameLabel.setEnabled(enabled);
		iconLabel.setEnabled(enabled);
		
		StyledLabelBuilder builder = new StyledLabelBuilder();

		// A trigger whose type cannot be resolved shows the literal "<unknown>", and null is then
		// passed to smallIconFor.
		builder.add((tt != null ? tt.toString() : "<unknown>"));
		
		// Show group ID:
		String groupId = artifact.getGroupId();
		
		// getGroupId must not return null; an empty ID adds nothing. A non-empty ID such as "A"
		// appends " [<bundle label> A]", gray when the row is unselected and the default colour
		// when selected, so it stays readable on the selection background.
		if (groupId.length() > 0) {
			Color gray = (isSelected ? null : GRAY);
				
			builder.add(" [" + MessageBundle.getMessage("group.id.index.label") + " ", gray);
			builder.add(groupId, gray);
			builder.add("]", gray);
		}

		// Clearing the old style ranges first keeps ranges from a previously rendered row from
		// being applied to the new text.
		triggerTypeLabel.clearStyleRanges();
		builder.configure(triggerTypeLabel);

		updateForList(list, index);
		nameLabel.setText(artifact.getDescription());
		iconLabel.setIcon(TriggerIcons.smallIconFor(tt));
		
		// Background, foreground and border are taken from the base renderer after it has been
		// configured for this row, so selection and focus look like a standard list cell.
		setBackground(baseRenderer.getBackground());
		
		Color fg = baseRenderer.getForeground();
		
		iconLabel.setForeground(fg);
		triggerTypeLabel.setForeground(fg);
		nameLabel.setForeground(fg);
		
		setBorder(baseRenderer.getBorder());
				
		return this;
	}

}
