/*
 * Timeline bar chart model for a probe whose control entry defines custom types. It builds a type
 * table with IDLE at slot 0 followed by one state per custom type name, colored from the entry's
 * colors or else from the palette, and maps raw row values onto that table. The title comes from
 * the probe item, the unit count from the parent window's time model, and each tooltip from the
 * event row's label and frame.
 */
package com.zendeno.frontend.views.probes.timeline;

import com.sylanex.widgets.StyledText;
import com.zendeno.core.statistics.StatisticsRow;
import com.zendeno.core.statistics.ProbeEventRow;
import com.zendeno.core.statistics.ColorPalette;
import com.zendeno.core.model.Graph2DView;
import com.zendeno.core.model.PayloadEntry;
import com.zendeno.frontend.timing.TimelineBarView;
import com.zendeno.frontend.probes.ProbeItem;
import com.zendeno.frontend.probeviews.ThreadState;

import java.awt.Color;

public class CustomTypeChartModel extends TimelineBarView<ProbeEventRow>
{
    private ProbeTimeLineView view;
    private Graph2DView[] customTypes;

    public CustomTypeChartModel(ProbeTimeLineView timeLine)
    {
        super( timeLine );
        view = timeLine;
        // The view is assigned before initialize so that any member reached from it, such as
        // buildCustomTypes through getProbe, can find the probe.
        initialize();
    }


    @Override
    protected void buildCustomTypes()
    {
        super.buildCustomTypes();

        PayloadEntry entry = getProbe().getControl();
        String[] customTypeNames = entry.getCustomTypeNames();
        int[] customColors = entry.getCustomColors();
        // One extra slot holds IDLE, so custom name i lands at slot i + 1; three names give a
        // four-entry table.
        customTypes = new Graph2DView[customTypeNames.length + 1];

        customTypes[0] = ThreadState.IDLE;
        for (int i = 0; i < customTypeNames.length; i++)
        {
            Color color;
            // Colors are optional per name: with two colors and three names, the third name takes
            // ColorPalette.getColor(2).
            if (customColors.length > i)
                color = new Color( customColors[i] );
            else
                color = ColorPalette.getColor( i );
            // The state's third argument is the same number as its slot in the table.
            customTypes[i + 1] = new ThreadState( customTypeNames[i], color, i + 1 );
        }
    }

    @Override
    protected String getTitle()
    {
        return getProbe().getCategoryLabel();
    }


    @Override
    protected Graph2DView[] getTypes()
    {
        // getTypes and getAllTypes return the same table, IDLE included.
        return customTypes;
    }

    @Override
    protected Graph2DView[] getAllTypes()
    {
        return customTypes;
    }

    @Override
    protected Graph2DView getTypeAt(int i)
    {
        // custom type values start at 10, everything below is shown as idle
        if ( i < 10 )
            return ThreadState.IDLE;

        // Value 10 maps to slot 1, the first custom name; value 12 maps to slot 3, the third.
        return customTypes[i - 10 + 1];
    }


    @Override
    protected Graph2DView getDefaultType()
    {
        return ThreadState.IDLE;
    }


    private ProbeItem getProbe()
    {
        return view.getHost().getProbeItem();
    }


    @Override
    public int getUnitCount()
    {
        // The unit count follows the parent window's shared time model.
        return getParentWindow().getTimeModel().getUnitCount();
    }


    @Override
    public String getTooltip(StatisticsRow g)
    {
        // Shows the escaped row label followed by the frame's thread ID in a gray styled span; the
        // cast expects each row to be a ProbeEventRow.
        return StyledText.escape( g.getLabel() ) + " {[ID " + ((ProbeEventRow) g).getFrame().getThreadId2() + "]:f:(128,128,128)}";
    }
}
