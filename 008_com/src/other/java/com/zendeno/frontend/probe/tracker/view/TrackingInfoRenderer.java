/*
 * Combo-box cell renderer for tracked elements. The main text is the tracker view's description of
 * the tracking info, and a suffix in the secondary colour summarises what is tracked. Hot spots
 * and control objects taken from descriptions show an item count when there is more than one.
 * Other object types list the object IDs of the frames their descriptions name.
 */
package com.zendeno.frontend.probe.tracker.view;

import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.agent.probe.structures.TrackingInfo;
import com.zendeno.api.agent.ProbeObjectType;
import com.zendeno.core.model.TimedFrame;
import com.sylanex.widgets.ComboCellRenderer;
import com.welneria.framework.gui.SizeConstants;
import com.sylanex.widgets.label.StyledLabel;

import java.awt.Color;
import java.awt.Font;

import javax.swing.JComboBox;

public class TrackingInfoRenderer extends ComboCellRenderer {

    private static final Color LABEL_COLOR = SizeConstants.SECONDARY;

    private ProbeTrackerView controller;

    public TrackingInfoRenderer(ProbeTrackerView controller, JComboBox comboBox) {
        this.controller = controller;
        setComboBox(comboBox);
        init();
    }

    @Override
    protected void customizeLabel(StyledLabel placeholder, StyledLabel label, Object value) {
        // The cast assumes the combo holds only TrackingInfo items.
        TrackingInfo trackingInfo = (TrackingInfo) value;
        StyledLabelBuilder.setStyledText(placeholder, controller.buildDescription(trackingInfo));

        String[] descriptions = trackingInfo.getDescriptions();

        StyledLabelBuilder idBuilder = new StyledLabelBuilder();
        ProbeObjectType objectType = trackingInfo.getObjectType();
        if (objectType == ProbeObjectType.HOTSPOT || objectType == ProbeObjectType.CONTROL_OBJECT_FROM_DESCRIPTION) {
            // For example, three descriptions render as "  [3 items]", while a single description
            // adds no suffix.
            if (descriptions.length > 1) {
                idBuilder.add("  [", LABEL_COLOR);
                idBuilder.add(String.valueOf(descriptions.length), Font.BOLD, LABEL_COLOR);
                idBuilder.add(" items]", LABEL_COLOR);
            }
        } else {
            // Each description is parsed as a frame key and looked up through the frontend. For
            // descriptions "7" and "9", where frame 7 has object ID 42 and frame 9 is not found,
            // the suffix is "  [IDs 42, <unknown>]".
            idBuilder.add("  [", LABEL_COLOR);
            if (descriptions.length == 1) {
                idBuilder.add("ID ", LABEL_COLOR);
            } else {
                idBuilder.add("IDs ", LABEL_COLOR);
            }
            boolean first = true;
            for (String desc : descriptions) {
                first = appendSeparator(idBuilder, first);
                // The separator is added before parsing, so a description that is not a number
                // leaves its separator with no value after it.
                try {
                    TimedFrame frame = controller.getFrontend().getFrame(Long.parseLong(desc));
                    idBuilder.add(frame != null ? String.valueOf(frame.getObjectId()) : "<unknown>", Font.BOLD, LABEL_COLOR);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            idBuilder.add("]", LABEL_COLOR);
        }
        idBuilder.configure(label);
    }

    // Adds a separator before every value except the first; the result is the new "first" flag.
    private boolean appendSeparator(StyledLabelBuilder destination, boolean isFirstValue) {
        if (!isFirstValue) {
            destination.add(", ", LABEL_COLOR);
        }
        isFirstValue = false;
        return isFirstValue;
    }
}
