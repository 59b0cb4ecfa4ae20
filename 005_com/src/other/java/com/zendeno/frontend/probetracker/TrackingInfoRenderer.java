/*
 * Renders a tracking entry in a combo list as two styled labels: the first holds the tracking
 * description produced by the tracker view, the second a bracketed suffix. For hotspots and
 * control objects taken from descriptions, the suffix only counts the items, and only when there
 * is more than one. For other object types it lists each description, parsed as a numeric id, by
 * the display name that the view's data model finds for it.
 */
package com.zendeno.frontend.probetracker;

import com.welneria.framework.gui.ComboBoxListRenderer;
import com.welneria.framework.gui.ThemeColors;
import com.jidesoft.swing.StyledLabel;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.agent.probe.structures.TrackingInfo;
import com.zendeno.api.agent.ProbeObjectType;
import com.zendeno.core.model.HotspotSource;
import com.zendeno.frontend.probes2.ProbeMessages;

import java.awt.Color;
import java.awt.Font;

import javax.swing.JComboBox;

public class TrackingInfoRenderer extends ComboBoxListRenderer {

    private static final Color textColor = ThemeColors.SECONDARY_TEXT;

    private ProbeTrackerView probeSource;

    public TrackingInfoRenderer(ProbeTrackerView probeSource, JComboBox<TrackingInfo> combo) {
        this.probeSource = probeSource;
        setComboBox(combo);
        initLayout();
    }

    @Override
    protected void fillLabels(StyledLabel label, StyledLabel label2, Object item) {
        TrackingInfo info = (TrackingInfo) item;
        StyledLabelBuilder.setStyledText(label, probeSource.describeTracking(info));
        String[] descriptions = info.getDescriptions();
        StyledLabelBuilder embedIds = new StyledLabelBuilder();
        ProbeObjectType objectType = info.getObjectType();
        // With 3 descriptions the suffix is "  [", then a bold 3, then the items label and "]";
        // with a single description the second label stays empty.
        if (objectType==ProbeObjectType.HOTSPOT || objectType==ProbeObjectType.CONTROL_OBJECT_FROM_DESCRIPTION) {
            if (descriptions.length>1) {
                embedIds.add("  [",textColor);
                embedIds.add(String.valueOf(descriptions.length),Font.BOLD, textColor);
                embedIds.add(" "+ProbeMessages.getString("items.label")+"]",textColor);
            }
        } else {
            embedIds.add("  [",textColor);
            if (descriptions.length==1) {
                embedIds.add(ProbeMessages.getString("id.label")+" ",textColor);
            } else {
                embedIds.add(ProbeMessages.getString("ids.label")+" ",textColor);
            }
            boolean first = true;
            for (String id : descriptions) {
                first = appendSeparator(embedIds, first);
                // A description that is not a number is skipped after its stack trace is printed,
                // but the separator in front of it has already been added.
                try {
                    long itemId = Long.parseLong(id);
                    HotspotSource hotspotSource = probeSource.getDataModel().findById(itemId);
                    // An id that the data model cannot resolve is shown as "<unknown>" instead of
                    // being dropped.
                    embedIds.add(hotspotSource!=null?String.valueOf(hotspotSource.getDisplayName()):"<unknown>", Font.BOLD, textColor);
                } catch (NumberFormatException ex) {
                    ex.printStackTrace();
                }
            }
            embedIds.add("]",textColor);
        }
        embedIds.configure(label2);
    }

    /**
     * Adds a comma before every entry except the first and always returns false, so the caller's
     * first flag is cleared after the first entry.
     */
    private boolean appendSeparator(StyledLabelBuilder embedIds, boolean first) {
        if (!first) {
            embedIds.add(", ", textColor);
        }
        return false;
    }
}
