/*
 * Timeline panel that draws a probe's records. Its legend comes from the probe definition's event
 * metadata: an idle entry at index 0, then one entry per event name. Severity values are mapped
 * onto that legend, with an offset of 10. Labels add a grey record ID. Stacking depends on whether
 * the probe is untimed.
 */
package com.zendeno.frontend.probe.timeline;

import com.welneria.framework.gui.StyledLabelUtil;
import com.welneria.framework.util.TextUtil;
import com.zendeno.agent.probe.ProbeConfig;
import com.zendeno.core.model.LegendEntry;
import com.zendeno.core.profile.LineColors;
import com.zendeno.core.profile.NamedItem;
import com.zendeno.core.profile.ProbeRecord;
import com.zendeno.frontend.timeline.sorting.TimelinePanel;
import com.zendeno.frontend.probes2.ProbeModel;
import com.zendeno.frontend.k.h.probe.ThreadStateEntry;

import java.awt.Color;

public class ProbeTimeLineChart extends TimelinePanel<ProbeRecord>
{
    private ProbeTimeLineView view;
    private LegendEntry[] colors;

    public ProbeTimeLineChart(ProbeTimeLineView view)
    {
        super(view);
        this.view = view;
        initialize();
    }

    @Override
    protected void createComponents()
    {
        super.createComponents();

        ProbeConfig config = getConfig().getProbeDef();
        String[] names = config.getEventMetaData().getNames();
        int[] colorValues = config.getEventMetaData().getColors();
        // One slot more than there are names: slot 0 holds the idle entry and event i sits in slot
        // i + 1.
        colors = new LegendEntry[names.length + 1];
        colors[0] = ThreadStateEntry.IDLE;
        for (int i = 0; i < names.length; i++)
        {
            Color color;
            // When fewer colors than names are given, palette colors fill the rest. With 3 names
            // and 2 colors, the third name gets palette color 2.
            if (colorValues.length > i)
            {
                color = new Color(colorValues[i]);
            }
            else
            {
                color = LineColors.getPaletteColor(i);
            }
            // The entry's number matches its slot in the array.
            colors[i + 1] = new ThreadStateEntry(names[i], color, i + 1);
        }
    }

    @Override
    protected String installDragAndDrop()
    {
        // Returns the probe's category label in display form.
        return TextUtil.toDisplayLabel(getConfig().getCategoryLabel());
    }

    @Override
    protected LegendEntry[] getAllSeries()
    {
        return colors;
    }

    @Override
    protected LegendEntry[] getVisibleSeries()
    {
        // The visible series are the same array as all series, so nothing is hidden.
        return colors;
    }

    // Values below 10 map to the idle entry, 10 and up to the event types
    @Override
    protected LegendEntry createDragImage(int severity)
    {
        if (severity < 10)
        {
            return ThreadStateEntry.IDLE;
        }
        // Severity 10 maps to colors[1], the first event, and severity 12 maps to colors[3].
        return colors[severity - 10 + 1];
    }

    @Override
    protected LegendEntry getDefaultSeries()
    {
        return ThreadStateEntry.IDLE;
    }

    private ProbeModel getConfig()
    {
        return view.getHost().getProbeModel();
    }

    @Override
    public int getTimeOffset()
    {
        // Uses the session's time offset, the same offset TelemetryView adds to received indices.
        return getFrontendContext().getSessionInfo().getTimeOffset();
    }

    @Override
    public String getItemLabel(NamedItem item)
    {
        // Styled state text followed by "[ID n]" in grey StyledLabel markup. The item must be a
        // ProbeRecord.
        return StyledLabelUtil.toStyledLabel(item.createState()) + " {[ID "
            + ((ProbeRecord) item).getNode().getId() + "]:f:(128,128,128)}";
    }

    @Override
    protected boolean isStacked()
    {
        // Stacked only when the probe definition is untimed.
        return getConfig().getProbeDef().isUntimed();
    }

    @Override
    protected int getMinWidth(LegendEntry entry)
    {
        // Non-idle entries get a minimum width of 3; idle entries get none.
        return entry != ThreadStateEntry.IDLE ? 3 : 0;
    }
}
