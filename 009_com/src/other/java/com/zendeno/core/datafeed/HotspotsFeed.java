/*
 * Tracks hotspot time for a named probe in microseconds. The time is split into runnable, waiting,
 * blocked and net I/O lines, plus a separate total line. Each line is styled by a HotspotState
 * constant, which carries the label, key, colour and id the line shows; four of these constants
 * take their label and key from the matching call tree scope. The total line is registered through
 * setTotalLine, and getTotal finds it again by its TOTAL style, while getSeries reports the
 * runnable state as the feed's series.
 */
package com.zendeno.core.datafeed;

import com.zendeno.api.agent.probe.Unit;
import com.zendeno.core.CoreMessages;
import com.zendeno.core.data.FeedHost;
import com.zendeno.core.data.FeedLine;
import com.zendeno.core.model.ColorSource;
import com.zendeno.core.calltree.request.CallTreeScope;

import java.awt.Color;

public class HotspotsFeed extends TrackerFeed
{

    public enum HotspotState implements SeriesStyle
    {
        /**
         * Ids run from 0 to 4 in declaration order. TOTAL, with id 4, is the only state with its
         * own label and key and a fixed magenta colour.
         */
        RUNNABLE(CallTreeScope.RUNNING, ColorSource.RUNNABLE_COLOR, 0),
        WAITING(CallTreeScope.SLEEPING, ColorSource.WAITING_COLOR, 1),
        BLOCKED(CallTreeScope.BLOCKING, ColorSource.BLOCKED_COLOR, 2),
        NET_IO(CallTreeScope.NET_IO, ColorSource.NET_IO_COLOR, 3),
        TOTAL(CoreMessages.getString("probe.tracker.hotspots.total"), "total", new Color(0xff, 0, 0xff), 4);

        private final String label;
        private final String key;
        private final Color color;
        private final Integer id;

        HotspotState(String label, String key, Color color, Integer id)
        {
            this.label = label;
            this.key = key;
            this.color = color;
            this.id = id;
        }

        HotspotState(CallTreeScope state, Color color, Integer id)
        {
            this(state.getLabel(), state.getKey(), color, id);
        }

        @Override
        public String toString()
        {
            return label;
        }

        @Override
        public Color getColor()
        {
            return color;
        }

        @Override
        public String getLabel()
        {
            return label;
        }

        @Override
        public String getKey()
        {
            return key;
        }

        @Override
        public Integer getId()
        {
            return id;
        }
    }

    public HotspotsFeed(FeedHost feedHost)
    {
        super(feedHost);
    }

    public HotspotsFeed(FeedHost feedHost, String name)
    {
        super(feedHost, name);
        initialize();
    }

    @Override
    public FeedType getType()
    {
        return FeedType.HOTSPOTS;
    }

    @Override
    public SeriesStyle getSeries()
    {
        return HotspotState.RUNNABLE;
    }
    
    @Override
    public Unit getUnit()
    {
        return Unit.MICROSECONDS;
    }

    @Override
    public FeedLine getTotal()
    {
        return getLine(HotspotState.TOTAL);
    }

    @Override
    protected void buildLines()
    {
        // Lines are built only once a name is set, so a feed made with the host-only constructor
        // has none until readFrom supplies the name.
        if (getName() != null)
        {
            FeedLine total = new FeedLine(this, HotspotState.TOTAL);
            setTotalLine(total);
            addLine(new FeedLine(this, HotspotState.RUNNABLE));
            addLine(new FeedLine(this, HotspotState.WAITING));
            addLine(new FeedLine(this, HotspotState.BLOCKED));
            addLine(new FeedLine(this, HotspotState.NET_IO));
        }
    }
}
