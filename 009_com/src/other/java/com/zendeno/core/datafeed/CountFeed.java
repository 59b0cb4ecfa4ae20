/*
 * A probe tracker feed with one line, for which the feed itself supplies the style: a fixed green
 * colour, a localized label, the key "count" and id 0.
 */
package com.zendeno.core.datafeed;

import com.zendeno.core.CoreMessages;
import com.zendeno.core.data.FeedHost;
import com.zendeno.core.data.FeedLine;

import java.awt.Color;

public class CountFeed extends TrackerFeed implements SeriesStyle
{
    private static Color color = new Color(0, 0xff, 0);
    private final static Integer zero = 0;

    public CountFeed(FeedHost feedHost)
    {
        super(feedHost);
    }

    public CountFeed(FeedHost feedHost, String probeName)
    {
        super(feedHost, probeName);
        initialize();
    }

    @Override
    public FeedType getType()
    {
        return FeedType.COUNT;
    }

    @Override
    public SeriesStyle getSeries()
    {
        return this;
    }

    @Override
    protected void buildLines()
    {
        // The feed is passed twice, as owner and as series style, so the single line takes its
        // colour, label, key and id from the getters below.
        FeedLine l = new FeedLine(this, this);
        addLine(l);
    }

    @Override
    public Color getColor()
    {
        return color;
    }

    @Override
    public String getLabel()
    {
        return CoreMessages.getString("count.line.label");
    }

    @Override
    public String getKey()
    {
        return "count";
    }

    @Override
    public Integer getId()
    {
        return zero;
    }
}
