/*
 * Renders one ProbeConfig per table cell as the probe name with its large icon, followed in
 * annotation color by a bracketed list of the options that are on. The renderer is reused for
 * every cell, so each call resets style ranges, text and icon before setting new ones.
 */
package com.zendeno.frontend.probes;

import com.welneria.framework.gui.ThemeColors;
import com.jidesoft.grid.StyledTableCellRenderer;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.probes2.ProbeIcons;
import com.zendeno.settings.Probe2;
import com.zendeno.b.probe.ProbeConfig;

import java.awt.Dimension;

import javax.swing.JTable;

public class ProbeCellRenderer extends StyledTableCellRenderer {
    public static final int DEFAULT_ICON_GAP = 8;
    public static final int DEFAULT_ROW_HEIGHT = 24;

    public ProbeCellRenderer() {
        super();
        setIconTextGap(DEFAULT_ICON_GAP);
    }

    @Override
    public Dimension getPreferredSize() {
        Dimension size = super.getPreferredSize();
        // Each row is 4 pixels taller than the label's own preferred height.
        size.height += 4;
        return size;
    }

    @Override
    protected void customizeStyledLabel(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        ProbeConfig probeConfig = (ProbeConfig) value;
        if (probeConfig == null) {
            clearStyleRanges();
            setText("");
            setIcon(null);
            return;
        }

        Probe2 probe = Probe2.parseProbe(probeConfig.getProbeName());
        // Disabled probes are drawn in the disabled look while still listing their options.
        setEnabled(probeConfig.isEnabled());

        StyledLabelBuilder builder = new StyledLabelBuilder();
        builder.add(probe.toString());

        // These conditions match ProbePanel, which shows no record-events box for class-loader
        // probes and an annotate box only when the probe supports attach, so a flag the user
        // cannot edit is not displayed.
        boolean recordEvents = probeConfig.isRecordEvents() && !probe.isClassLoader();
        boolean annotatePayloads = probeConfig.isAnnotatePayloads() && probe.supportsAttach();
        if (recordEvents || annotatePayloads) {
            // With both options on, the first call writes no separator and returns false, so the
            // second call adds a comma, giving " [A, B]"; with one option the text is " [A]".
            boolean firstOptionWritten = true;
            StringBuilder optionBuilder = new StringBuilder();
            optionBuilder.append(" [");
            if (recordEvents) {
                firstOptionWritten = appendSeparator(optionBuilder, firstOptionWritten);
                optionBuilder.append(FrontendMessages.getMessage("record.events.renderer.label"));
            }

            if (annotatePayloads) {
                appendSeparator(optionBuilder, firstOptionWritten);
                optionBuilder.append(FrontendMessages.getMessage("annotate.into.call.tree.renderer.label"));
            }
            optionBuilder.append("]");

            builder.add(optionBuilder.toString(), ThemeColors.ANNOTATION_COLOR);
        }

        clearStyleRanges();
        builder.configure(this);
        setIcon(ProbeIcons.getLargeIcon(probe));
    }

    // adds a separator unless this is the first option; later options always need one
    private boolean appendSeparator(StringBuilder builder, boolean firstOptionWritten) {
        if (!firstOptionWritten) {
            builder.append(", ");
        }
        return false;
    }
}
