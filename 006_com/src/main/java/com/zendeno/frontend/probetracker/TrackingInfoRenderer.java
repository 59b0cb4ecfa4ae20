/*
 * Draws a TrackingInfo in a combo box as a main label, whose text the owning view supplies, and a
 * gray detail label. Hot spot and control-object-from-description items show only an item count,
 * and only when there is more than one description. Every other type lists its descriptions as
 * IDs: each description is parsed as a long and looked up as a SampleCounter, and that counter's
 * record ID is shown.
 */
package com.zendeno.frontend.probetracker;

import com.welneria.framework.gui.ComboBoxCellRenderer;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.hyperlink.ShadowedStyledLabel;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.agent.probe.structures.TrackingInfo;
import com.zendeno.api.agent.ProbeObjectType;
import com.zendeno.core.model.SampleCounter;

import java.awt.Color;
import java.awt.Font;

import javax.swing.JComboBox;

public class TrackingInfoRenderer extends ComboBoxCellRenderer
{
    private final static Color DETAIL_COLOR = SwingUtils.DARK_GRAY;

    private ProbeTrackerView owner;

    public TrackingInfoRenderer(ProbeTrackerView owner, JComboBox comboBox)
    {
        this.owner = owner;
        setComboBox(comboBox);
        init();
    }

    protected void configure(ShadowedStyledLabel mainLabel, ShadowedStyledLabel detailLabel, Object item)
    {
        TrackingInfo trackingInfo = ((TrackingInfo) item);
        StyledLabelBuilder.setStyledText(mainLabel, owner.getTrackerLabel(trackingInfo));
        String[] descriptions = trackingInfo.getDescriptions();
        StyledLabelBuilder builder = new StyledLabelBuilder();
        boolean isHotSpot = trackingInfo.getObjectType() == ProbeObjectType.HOTSPOT || trackingInfo.getObjectType() == ProbeObjectType.CONTROL_OBJECT_FROM_DESCRIPTION;
        if (isHotSpot)
        {
            // A single hot spot description gets no detail text, which leaves the detail label
            // empty.
            if (descriptions.length > 1)
            {
                builder.add("  [", DETAIL_COLOR);
                builder.add(String.valueOf(descriptions.length), Font.BOLD, DETAIL_COLOR);
                builder.add(" items]", DETAIL_COLOR);
            }
        }
        else
        {
            builder.add("  [", DETAIL_COLOR);

            boolean first = true;
            // Example: descriptions "12" and "40" produce "  [IDs a, b]", where a and b are the
            // record IDs of the counters found for 12 and 40.
            if (descriptions.length == 1)
            {
                builder.add("ID ", DETAIL_COLOR);
            }
            else
            {
                builder.add("IDs ", DETAIL_COLOR);
            }

            for (String description : descriptions)
            {
                first = appendSeparator(builder, first);

                try
                {
                    SampleCounter sc = owner.getContext().getCounter(Long.valueOf(Long.parseLong(description)));
                    // A counter that is not found shows as <unknown> instead of raising an error.
                    String str = sc == null ? "<unknown>" : String.valueOf(sc.getRecordId());
                    builder.add(str, Font.BOLD, DETAIL_COLOR);
                }
                catch (NumberFormatException e)
                {
                    // A non-numeric description adds no ID text, and the separator before it has
                    // already been written.
                    e.printStackTrace();
                }
            }

            builder.add("]", DETAIL_COLOR);
        }
        builder.configure(detailLabel);
    }

    /**
     * Adds ", " before every description but the first and always returns false; callers store the
     * result back into their first flag.
     */
    private boolean appendSeparator(StyledLabelBuilder builder, boolean first)
    {
        if (!first)
        {
            builder.add(", ", DETAIL_COLOR);
        }
        first = false;
        return first;
    }
}
