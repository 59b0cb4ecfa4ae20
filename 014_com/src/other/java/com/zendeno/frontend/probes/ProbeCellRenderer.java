/*
 * Draws one probe row: the probe type as text with its large icon, a bracketed list of active
 * options in the disabled foreground colour, and a disabled look when the probe is off.
 * paintComponent briefly swaps the shared disabled-foreground colour for a contrast colour when a
 * disabled label paints in a selected Windows cell.
 */
package com.zendeno.frontend.probes;

import com.welneria.framework.gui.SwingLafUtils;
import com.jidesoft.grid.StyledTableCellRenderer;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.frontend.j.icons.IconCache;
import com.zendeno.settings.ProbeType;
import com.zendeno.probe.config.ProbeConfig;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JTable;
import javax.swing.UIManager;

public class ProbeCellRenderer extends StyledTableCellRenderer {
    public static final int ICON_GAP = 8;
    public static final int INDENT = 24;

    public ProbeCellRenderer() {
        setIconTextGap(ICON_GAP);
    }

    @Override
    protected void paintComponent(Graphics g) {
        // temporarily overrides the look and feel's disabled foreground while painting
        Color disabledForeground = UIManager.getColor("Label.disabledForeground");
        // Applies only to a disabled label in a selected cell under the Windows look and feel;
        // otherwise alternative stays null and nothing changes.
        boolean useDisabledForeground = !isEnabled() && SwingLafUtils.usesWindowsLaf() && SwingLafUtils.isInSelectedCell(this);
        Color alternative = useDisabledForeground ? SwingLafUtils.getContrastColor(getForeground()) : null;
        if (alternative != null) {
            UIManager.put("Label.disabledForeground", alternative);
        }
        // UIManager defaults are global, so the old colour is put back in finally even if painting
        // throws.
        try {
            super.paintComponent(g);
        } finally {
            UIManager.put("Label.disabledForeground", disabledForeground);
        }
    }

    @Override
    protected void customizeStyledLabel(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        ProbeConfig probeConf = (ProbeConfig) value;
        // A null row value clears the text, icon and style ranges, so nothing from a previous row
        // remains.
        if (probeConf == null) {
            clearStyleRanges();
            setText("");
            setIcon(null);
            return;
        }
        ProbeType probeType = ProbeType.getByName(probeConf.getName());

        StyledLabelBuilder sb = new StyledLabelBuilder();

        setEnabled(probeConf.isEnabled());

        sb.add(probeType.toString());
        // These follow the same visibility rules as the editor panel. With both options on, the
        // suffix reads " [record events, annotate into call tree view]"; with only annotate on, "
        // [annotate into call tree view]".
        boolean showRecordEvents = probeConf.isRecordEvents() && !probeType.isClassLoader();
        boolean showAnnotatePayload = probeConf.isAnnotatePayloads() && probeType.isInstrumentable();
        if (showRecordEvents || showAnnotatePayload) {
            boolean first = true;
            StringBuilder extra = new StringBuilder();
            extra.append(" [");
            if (showRecordEvents) {
                first = appendSeparator(extra, first);
                extra.append("record events");
            }
            if (showAnnotatePayload) {
                first = appendSeparator(extra, first);
                extra.append("annotate into call tree view");
            }
            extra.append("]");
            sb.add(extra.toString(), SwingLafUtils.disabledForeground);
        }

        // Renderers are reused across rows, so old style ranges are cleared before the builder
        // applies the new ones.
        clearStyleRanges();

        sb.configure(this);

        setIcon(IconCache.getLargeIcon(probeType));
    }

    /**
     * Adds ", " except before the first item, and always returns false, so each later item gets a
     * separator.
     */
    private boolean appendSeparator(StringBuilder buffer, boolean first) {
        if (!first) {
            buffer.append(", ");
        }
        return false;
    }
}
