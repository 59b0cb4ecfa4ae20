/*
 * Draws each probe configuration row as the probe's name and icon, appends a detail-styled bracket
 * listing the options in effect, and shows rows of disabled probes in the disabled state.
 */
package com.zendeno.frontend.probes;

import com.welneria.framework.gui.GuiConstants;
import com.jidesoft.grid.StyledTableCellRenderer;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.core.Probe;
import com.zendeno.core.probes.ProbeConfig;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.views.probes.ProbeIcons;

import java.awt.Dimension;

import javax.swing.JTable;

public class ProbeTableCellRenderer extends StyledTableCellRenderer {

    public static final int ICON_TEXT_GAP = 8;
    public static final int ROW_HEIGHT = 24;

    public ProbeTableCellRenderer() {
        setIconTextGap(ICON_TEXT_GAP);
    }

    @Override
    public Dimension getPreferredSize() {
        Dimension d = super.getPreferredSize();
        // Each row asks for 4 pixels more height than the styled label needs.
        d.height += 4;
        return d;
    }

    @Override
    protected void customizeStyledLabel(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        ProbeConfig config = (ProbeConfig) value;
        // A null value clears text, icon and styles, because the renderer instance is reused for
        // every cell and would otherwise still show the previous row.
        if (config == null) {
            clearStyleRanges();
            setText("");
            setIcon(null);
            return;
        }
        Probe probe = Probe.forId(config.getId());
        setEnabled(config.isEnabled());
        StyledLabelBuilder builder = new StyledLabelBuilder();
        builder.add(probe.toString());
        // Options appear only where the detail panel offers them: record-events not for
        // always-recorded probes, and annotation only where it is supported.
        boolean recordEvents = config.isRecordEvents() && !probe.isAlwaysRecorded();
        boolean annotations = config.isAnnotatePayloads() && probe.supportsAnnotation();
        if (recordEvents || annotations) {
            // With both options the suffix reads " [", the record label, ", ", the annotate label,
            // "]"; with only one option it holds just that label.
            StringBuilder sb = new StringBuilder();
            sb.append(" [");
            boolean first = true;
            if (recordEvents) {
                first = appendSeparator(sb, first);
                sb.append(FrontendMessages.getMessage("record.events.renderer.label"));
            }
            if (annotations) {
                appendSeparator(sb, first);
                sb.append(FrontendMessages.getMessage("annotate.into.call.tree.renderer.label"));
            }
            sb.append("]");
            builder.add(sb.toString(), GuiConstants.DETAIL_STYLE);
        }
        // Old style ranges are cleared before the builder applies new ones, so styles from a
        // previously rendered row don't carry over.
        clearStyleRanges();
        builder.configure(this);
        setIcon(ProbeIcons.getIcon(probe));
    }

    // separates all but the first item; the result is the new value of "first"
    private boolean appendSeparator(StringBuilder sb, boolean first) {
        if (!first) {
            sb.append(", ");
        }
        return false;
    }
}
