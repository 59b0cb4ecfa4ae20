/*
 * Combo box renderer for TrackingInfo entries, showing the view's display name as primary text and
 * a bracketed summary as secondary text. Probe-based entries list their description strings as
 * probe IDs mapped to display IDs. Hotspot and description-based control object entries show only
 * a count, and only when there is more than one.
 */
package com.zendeno.frontend.tracking;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.StyledComboRenderer;
import com.welneria.framework.gui.renderer.CellLabel;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.agent.probe.structures.TrackingInfo;
import com.zendeno.api.agent.ProbeObjectType;
import com.zendeno.core.calltree.ProbeEntry;

import java.awt.Color;

import javax.swing.JComboBox;

public class TrackingInfoRenderer extends StyledComboRenderer {

    private static final Color LABEL_COLOR = SwingLafUtils.descriptionColor;

    private TrackerView view;

    public TrackingInfoRenderer(TrackerView view, JComboBox<TrackingInfo> comboBox) {
        this.view = view;
        bindTo(comboBox);
        installRenderer();
    }

    @Override
    protected void renderItem(CellLabel primaryLabel, CellLabel secondaryLabel, Object element) {
        TrackingInfo trackingInfo = (TrackingInfo)element;
        StyledLabelBuilder.setStyledText(primaryLabel, view.getDisplayName(trackingInfo));

        String[] descriptions = trackingInfo.getDescriptions();

        StyledLabelBuilder slb = new StyledLabelBuilder();

        ProbeObjectType type = trackingInfo.getObjectType();
        // Example: descriptions "12" and "40", where entry 12 has display ID 3 and entry 40 is
        // absent, give "  [IDs 3, <unknown>]".
        if (type != ProbeObjectType.HOTSPOT && type != ProbeObjectType.CONTROL_OBJECT_FROM_DESCRIPTION) {
            slb.add("  [", LABEL_COLOR);
            if (descriptions.length == 1) {
                slb.add("ID ", LABEL_COLOR);
            } else {
                slb.add("IDs ", LABEL_COLOR);
            }

            boolean first = true;
            for (String id : descriptions) {
                // Adds ", " before every ID except the first, since separate always returns false.
                first = separate(slb, first);
                try {
                    // Each description is parsed as a long entry ID and looked up in the view's
                    // probe view.
                    ProbeEntry probeEntry = view.getProbeView().getEntry(Long.parseLong(id));
                    slb.add(probeEntry != null ? String.valueOf(probeEntry.getDisplayId()) : "<unknown>", 1, LABEL_COLOR);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            slb.add("]", LABEL_COLOR);
        } else if (descriptions.length > 1) {
            slb.add("  [", LABEL_COLOR);
            slb.add(String.valueOf(descriptions.length), 1, LABEL_COLOR);
            slb.add(" items]", LABEL_COLOR);
        }

        slb.configure(secondaryLabel);
    }

    private boolean separate(StyledLabelBuilder slb, boolean first) {
        if (!first) {
            slb.add(", ", LABEL_COLOR);
        }
        return false;
    }
}
