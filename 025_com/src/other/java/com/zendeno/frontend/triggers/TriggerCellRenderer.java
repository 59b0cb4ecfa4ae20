/*
 * Draws each trigger as a two-row panel: a large kind icon spans both rows on the left, a styled
 * title shows the kind name and any group id, and the display name sits below. A plain list
 * renderer is run on the same cell only to borrow its background, foreground and border, which are
 * then copied onto the panel and its labels. Disabled triggers render all three labels disabled.
 */
package com.zendeno.frontend.triggers;

import com.welneria.framework.gui.BasicListCellRenderer;
import com.welneria.framework.gui.ComponentUtil;
import com.welneria.framework.gui.list.PanelListCellRenderer;
import com.welneria.framework.gui.list.TitleStyledLabel;
import com.jidesoft.swing.StyledLabel;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.config.trigger.Trigger;
import com.zendeno.config.trigger.TriggerKind;
import com.zendeno.frontend.tags.Messages;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JList;

import net.miginfocom.swing.MigLayout;

public class TriggerCellRenderer extends PanelListCellRenderer {

    /**
     * Mid gray used for the group id suffix on unselected rows.
     */
    private static final Color GRAY = new Color(128, 128, 128);

    private BasicListCellRenderer defaultRenderer;
    private JLabel iconLabel;
    private StyledLabel descriptionLabel;

    public TriggerCellRenderer() {
        defaultRenderer = new BasicListCellRenderer();
        iconLabel = new JLabel();
        TitleStyledLabel nameLabel = ComponentUtil.configureTitleLabel(getTitleLabel());
        descriptionLabel = new StyledLabel();
        descriptionLabel.setOpaque(false);

        // Two columns with 8 px between icon and text, and two rows with 6 px between title and
        // description.
        setLayout(new MigLayout("fillx, insets 4", "[]8[grow, fill]", "[]6[]"));
        add(iconLabel, "spany 2");
        add(nameLabel, "wrap");
        add(descriptionLabel);
    }

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        // Opaque only when selected, so unselected cells let the list background show through.
        setOpaque(isSelected);
        // Run only for its colors and border, which are read back at the end of this method.
        defaultRenderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

        Trigger t = (Trigger) value;
        TriggerKind k = TriggerKind.of(t);
        boolean enabled = t.isEnabled();
        TitleStyledLabel nameLabel = getTitleLabel();
        nameLabel.setEnabled(enabled);
        descriptionLabel.setEnabled(enabled);
        iconLabel.setEnabled(enabled);

        StyledLabelBuilder nameBuilder = new StyledLabelBuilder();
        // A trigger whose kind cannot be resolved still renders, with a placeholder title.
        nameBuilder.add(k != null ? k.toString() : "<unknown>");

        String groupId = t.getGroupId();
        // An empty group id adds no suffix. Example: group "a" appends a space, then "[" with the
        // label, "a" and "]", all in gray unless the row is selected.
        if (groupId.length() > 0) {
            // Selected rows get no gray style, so the suffix uses the label's own foreground like
            // the rest of the title.
            Color style = isSelected ? null : GRAY;
            nameBuilder.add(" [" + Messages.getMessage("group.id.index.label") + " ", style);
            nameBuilder.add(groupId, style);
            nameBuilder.add("]", style);
        }

        // The same label is reused for every cell, so old style ranges must be cleared or they
        // would color characters of the new text.
        nameLabel.clearStyleRanges();
        nameBuilder.configure(nameLabel);
        updateForList(list, index);

        descriptionLabel.setText(t.getDisplayName());

        iconLabel.setIcon(TriggerIcons.getLargeIcon(k));

        // Copies the plain renderer's selection-aware colors and border so this panel matches
        // ordinary list cells.
        setBackground(defaultRenderer.getBackground());
        Color fg = defaultRenderer.getForeground();
        iconLabel.setForeground(fg);
        nameLabel.setForeground(fg);
        descriptionLabel.setForeground(fg);
        setBorder(defaultRenderer.getBorder());

        return this;
    }
}
