/*
 * Renders one probe entry as a large icon beside a bold name and a smaller description line, laid
 * out in two rows. Every call reconfigures the same reused labels from the ProbeItem. It adds a
 * recording marker when the owning panel's state for that probe is recording, and it greys out the
 * labels for a disabled list or item. On macOS, the index -1 cell, which Swing uses for a combo
 * box's display area, is drawn by a separate styled renderer that shows the small icon.
 */
package com.zendeno.frontend.probes;

import com.install4j.api.Util;
import com.jidesoft.list.StyledListCellRenderer;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.core.comm.response.RefreshResult.StateEntry;
import com.sylanex.ui.widgets.labels.StyledLabel;
import com.sylanex.ui.widgets.BaseCellRenderer;
import com.sylanex.widgets.ScreenUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JList;

import net.miginfocom.swing.MigLayout;

public class ProbeCellRenderer extends BaseCellRenderer {
    private JLabel iconLabel;
    private StyledLabel descriptionLabel;
    private ProbeList list;
    private StyledLabel nameLabel;
    private StyledListCellRenderer macRenderer;

    public ProbeCellRenderer(ProbeList list) {
        this.list = list;
        iconLabel = new JLabel();
        macRenderer = new StyledListCellRenderer();
        nameLabel = new StyledLabel();
        nameLabel.setFont(nameLabel.getFont().deriveFont(Font.BOLD));
        descriptionLabel = new StyledLabel();
        Font font = descriptionLabel.getFont();
        descriptionLabel.setFont(font.deriveFont((float)(font.getSize() - 2)));
        // There are two columns with an 8-pixel gap between them; the icon spans both rows, so the
        // name and the description stack to its right.
        setLayout(new MigLayout("fillx, insets 2", "[]8[grow, fill]", "[]2[]"));
        add(iconLabel, "spany 2, aligny top");
        add(nameLabel, "wrap");
        add(descriptionLabel);
    }

    @Override
    public Component getListCellRendererComponent(JList jList, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        // Only real rows can look selected; the index -1 display area is never drawn as selected.
        isSelected = isSelected && index > -1;
        super.getListCellRendererComponent(jList, value, index, isSelected, cellHasFocus);
        ProbeItem probeItem = (ProbeItem) value;
        // The labels are shared by every row, so the icon and color settings left over from the
        // previous row are reset first.
        nameLabel.setIcon(null);
        nameLabel.setIgnoreColorSettings(isSelected);
        descriptionLabel.setIgnoreColorSettings(isSelected);

        // For the index -1 display area the item's own enabled flag is ignored, and only the
        // list's enabled state counts.
        boolean enabled = jList.isEnabled() && (index == -1 || probeItem.isEnabled());
        nameLabel.setEnabled(enabled);
        descriptionLabel.setEnabled(enabled);
        iconLabel.setEnabled(enabled);

        StyledLabelBuilder builder = new StyledLabelBuilder();
        builder.add(probeItem.getName());
        StateEntry stateEntry = list.getOwner().getStateFor(probeItem);
        // The state comes from the owning ProbeListPanel; a probe with no known state shows its
        // name alone.
        if (stateEntry != null && stateEntry.isRecording()) {
            builder.add(" [recording]", colorIfEnabled(ScreenUtils.RECORDING_COLOR));
        }
        nameLabel.clearStyleRanges();
        builder.configure(nameLabel);
        descriptionLabel.setText(probeItem.getDescription());

        iconLabel.setIcon(probeItem.getLargeIcon());
        setEnabled(jList.isEnabled() && (index == -1 || ((ProbeItem) value).isEnabled()));

        if (Util.isMacOS() && index == -1) {
            macRenderer.getListCellRendererComponent(jList, value, index, isSelected, cellHasFocus);
            macRenderer.clearStyleRanges();
            builder.configure(macRenderer);
            macRenderer.setIcon(probeItem.getSmallIcon());
            return macRenderer;
        } else {
            return this;
        }
    }

    @Override
    protected void setBackgroundColor(Color backgroundColor) {
        nameLabel.setBackgroundColor(backgroundColor);
        descriptionLabel.setBackgroundColor(backgroundColor);
    }

    @Override
    protected void setForegroundColor(Color foregroundColor) {
        nameLabel.setForeground(foregroundColor);
        descriptionLabel.setForeground(foregroundColor);
    }

    /**
     * Returns null while the renderer is disabled, so the recording marker gets no color of its
     * own.
     */
    protected Color colorIfEnabled(Color color) {
        return isEnabled() ? color : null;
    }
}
