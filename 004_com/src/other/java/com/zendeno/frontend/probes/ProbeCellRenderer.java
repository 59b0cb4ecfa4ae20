/*
 * Renders a ProbeSettings cell as the probe type's name and icon, followed by a gray bracketed
 * summary of the record-events and call-tree options that apply to that type. customizeStyledLabel
 * rebuilds the styled text with JIDE's StyledLabelBuilder for every cell, because one renderer
 * instance is reused for all rows. paintComponent briefly swaps the look-and-feel's disabled label
 * color so that a disabled probe on a selected row in a custom look and feel is painted in a shade
 * that contrasts with the foreground.
 */
package com.zendeno.frontend.probes;

import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.UiConstants;
import com.jidesoft.grid.StyledTableCellRenderer;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.backend.ProbeType;
import com.zendeno.backend.probes.ProbeSettings;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.views.icons.ProbeIcons;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JTable;
import javax.swing.UIManager;

public class ProbeCellRenderer extends StyledTableCellRenderer {
    public static final int ICON_GAP = 8;
    public static final int ROW_HEIGHT = 24;

    public ProbeCellRenderer() {
        setIconTextGap(ICON_GAP);
    }

    @Override
    public Dimension getPreferredSize() {
        Dimension size = super.getPreferredSize();
        // Adds 4 pixels of vertical room to the height the styled label asks for.
        size.height += 4;
        return size;
    }

    @Override
    protected void paintComponent(Graphics g) {
        // The current UIManager color is saved before painting and restored in finally, so the
        // global default differs only while this renderer paints, even if painting throws. The
        // replacement is put only for a disabled renderer under a custom look and feel inside a
        // selected row.
        Color color = UIManager.getColor("Label.disabledForeground");
        Color disabledFg = null;
        if (!isEnabled() && GuiUtils.isCustomLaf()) {
            if (GuiUtils.isInSelectedRenderer(this)) {
                disabledFg = GuiUtils.contrastingShade(getForeground());
            }
        }
        if (disabledFg != null) {
            UIManager.put("Label.disabledForeground", disabledFg);
        }
        try {
            super.paintComponent(g);
        } finally {
            UIManager.put("Label.disabledForeground", color);
        }
    }

    @Override
    protected void customizeStyledLabel(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        ProbeSettings probeSettings = (ProbeSettings) value;
        // Because the renderer is reused, a null value must clear the style ranges, text and icon
        // left over from the previously painted cell.
        if (probeSettings == null) {
            clearStyleRanges();
            setText("");
            setIcon(null);
        } else {
            ProbeType probeType = ProbeType.fromName(probeSettings.getName());
            setEnabled(probeSettings.isEnabled());

            StyledLabelBuilder labelBuilder = new StyledLabelBuilder();
            labelBuilder.add(probeType.toString());
            // The same type rules decide which check boxes ProbeEditorPanel shows: record events
            // only for non-client probes, and annotation only for servlet probes.
            boolean recordEvents = probeSettings.isRecordEvents() && !probeType.isClientProbe();
            boolean annotateCallTree = probeSettings.isAnnotatePayloads() && probeType.isServletProbe();
            // Example: with both flags set, the label reads the type name followed by " [" +
            // record label + ", " + annotate label + "]" in gray; with neither flag set, only the
            // name is shown.
            if (recordEvents || annotateCallTree) {
                boolean first = true;

                StringBuilder detailBuilder = new StringBuilder();
                detailBuilder.append(" [");
                if (recordEvents) {
                    first = appendSeparator(detailBuilder, first);
                    detailBuilder.append(FrontendMessages.getMessage("record.events.renderer.label"));
                }
                if (annotateCallTree) {
                    appendSeparator(detailBuilder, first);
                    detailBuilder.append(FrontendMessages.getMessage("annotate.into.call.tree.renderer.label"));
                }
                detailBuilder.append("]");

                labelBuilder.add(detailBuilder.toString(), UiConstants.grayColor);
            }

            // Ranges from the previous cell must be cleared before the builder applies the new
            // text and styles.
            clearStyleRanges();
            labelBuilder.configure(this);
            setIcon(ProbeIcons.iconFor(probeType));
        }
    }

    /**
     * Always returns false, so the caller's first flag becomes false after the first item. Called
     * with true, it appends nothing; called with false, it appends ", " ahead of the next item.
     */
    private boolean appendSeparator(StringBuilder builder, boolean first) {
        if (!first) {
            builder.append(", ");
        }
        return false;
    }
}
