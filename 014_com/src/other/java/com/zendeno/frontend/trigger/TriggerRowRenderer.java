/*
 * Two-line list cell for a trigger: a 32-pixel type icon spanning both rows, a bold title with the
 * type name and optional group ID, and the description below. A spare DefaultListCellRenderer is
 * run on each cell only to borrow the look-and-feel's background, foreground and border for the
 * current selection and focus state.
 */
package com.zendeno.frontend.trigger;

import com.welneria.framework.gui.components.DescriptionLabel;
import com.welneria.framework.gui.quicksearch.QuickSearchLabel;
import com.welneria.framework.gui.quicksearch.QuickSearchStyledRenderer;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.frontend.triggers.TriggerIcons;
import com.zendeno.trigger.Trigger;
import com.zendeno.trigger.TriggerType;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;

import net.miginfocom.swing.MigLayout;

public class TriggerRowRenderer extends QuickSearchStyledRenderer
{
    /**
     * Colour of the group-ID part of the title on rows that are not selected.
     */
    private static final Color GRAY = new Color(128, 128, 128);

    private DefaultListCellRenderer defaultRenderer = new DefaultListCellRenderer();
    private JLabel iconLabel = new JLabel();
    private DescriptionLabel descriptionLabel;

    /**
     * Layout: the icon column is followed by a growing column, and the title and description sit 6
     * pixels apart.
     */
    public TriggerRowRenderer() {
        QuickSearchLabel l = getTitleLabel();
        l.setFont(l.getFont().deriveFont(Font.BOLD));
        l.setBackground(Color.WHITE);
        descriptionLabel = new DescriptionLabel();
        descriptionLabel.setBackground(Color.WHITE);
        setLayout(new MigLayout("fillx, insets 4", "[]8[grow, fill]", "[]6[]"));
        add(iconLabel, "spany 2");
        add(l, "wrap");
        add(descriptionLabel);
    }

    public Component getListCellRendererComponent(JList list, Object value, int row, boolean isSelected, boolean cellHasFocus) {
        super.getListCellRendererComponent(list, value, row, isSelected, cellHasFocus);
        // Only a selected row paints its own background; otherwise the list's background shows
        // through.
        setOpaque(isSelected);
        defaultRenderer.getListCellRendererComponent(list, value, row, isSelected, cellHasFocus);

        Trigger trigger = (Trigger) value;
        TriggerType type = TriggerType.findByTrigger(trigger);
        // The same boolean shown by the list panel's enable and disable actions; a false value
        // greys out all three parts of the row.
        boolean enabled = trigger.getTriggerClass();

        QuickSearchLabel l = getTitleLabel();
        l.setEnabled(enabled);
        descriptionLabel.setEnabled(enabled);
        iconLabel.setEnabled(enabled);

        StyledLabelBuilder titleBuilder = new StyledLabelBuilder();
        // For example, a trigger whose type prints as "Timer" with group ID "A" gets the title
        // "Timer [Group ID A]". A trigger whose type cannot be found is titled "<unknown>".
        titleBuilder.add(type != null ? type.toString() : "<unknown>");
        String group = trigger.getGroupId();
        // getGroupId must not return null, since its length is read; an empty ID leaves the
        // bracketed part out.
        if (group.length() > 0) {
            // A null colour on selected rows leaves that text in the label's own foreground
            // colour.
            Color color = isSelected ? null : GRAY;
            titleBuilder.add(" [Group ID ", color);
            titleBuilder.add(group, color);
            titleBuilder.add("]", color);
        }
        // The label is reused for every row, so the previous row's style ranges are cleared before
        // the new ones are applied.
        l.clearStyleRanges();
        titleBuilder.configure(l);

        // Runs after the title text is set so the quick-search highlight applies to the current
        // text.
        updateHighlight(list, row);

        descriptionLabel.setText(trigger.getDescription());
        iconLabel.setIcon(TriggerIcons.icon32(type));

        Color bg = defaultRenderer.getBackground();
        setBackground(bg);
        descriptionLabel.setContentBackground(bg);

        Color fg = defaultRenderer.getForeground();
        iconLabel.setForeground(fg);
        l.setForeground(fg);
        descriptionLabel.setForeground(fg);

        setBorder(defaultRenderer.getBorder());

        return this;
    }
}
