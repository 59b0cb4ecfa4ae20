/*
 * Table cell renderer for a ProbeStatus. It looks up the ProbeType by agent class name and shows
 * the type name, followed by a bracketed list of the active recording options in the secondary
 * style. The label is disabled when the status is not enabled, and the icon comes from getIcon24
 * for the type.
 */
package com.zendeno.frontend.settings.probes;

import com.jidesoft.grid.StyledTableCellRenderer;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.frontend.probes.ProbeTypeIcons;
import com.zendeno.model.ProbeType;
import com.zendeno.model.custom.ProbeStatus;
import com.sylanex.widgets.ScreenUtils;

import javax.swing.JTable;

public class ProbeStatusRenderer extends StyledTableCellRenderer {
    public static final int ICON_GAP = 8;
    public static final int ICON_SIZE = 24;

    public ProbeStatusRenderer() {
        setIconTextGap(ICON_GAP);
    }
    
    @Override
    protected void customizeStyledLabel(JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int column) {
        ProbeStatus status = (ProbeStatus) value;
        ProbeType type = ProbeType.findByAgentClassName(status.getClassName());
        setEnabled(status.isEnabled());
        
        StyledLabelBuilder b = new StyledLabelBuilder();
        b.add(type.toString());

        boolean recordOnStartup = status.isRecordOnStartup();
        boolean recordEvents = status.isRecordEvents();
        boolean annotate = status.isAnnotate();
        // The suffix appears only when at least one flag is set. For example, with record on
        // startup and annotate set, the first appendSeparator adds nothing and returns false, so
        // the second adds ", ", giving " [record on startup, annotate into call tree view]".
        if (recordOnStartup || recordEvents || annotate) {
            boolean first = true;
            StringBuilder buf = new StringBuilder();
            buf.append(" [");

            if (recordOnStartup) {
                first = appendSeparator(buf, first);
                buf.append("record on startup");
            }
            if (recordEvents) {
                first = appendSeparator(buf, first);
                buf.append("record events");
            }
            if (annotate) {
                // This is the last possible item, so the returned flag is not kept.
                appendSeparator(buf, first);
                buf.append("annotate into call tree view");
            }

            buf.append("]");
            b.add(buf.toString(), ScreenUtils.SECONDARY_STYLE);
        }

        // Clears the style ranges left from the previous cell before configure applies this cell's
        // styles.
        clearStyleRanges();
        b.configure(this);
        
        setIcon(ProbeTypeIcons.getIcon24(type));
    }

    /**
     * Adds ", " unless first is true, and always returns false so that the next item gets a
     * separator.
     */
    private boolean appendSeparator(StringBuilder buf, boolean first) {
        if (!first) {
            buf.append(", ");
        }
        return false;
    }
}
