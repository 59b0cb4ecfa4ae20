/*
 * Graph canvas for ClassTrackerView that attaches itself to the view through ThreadViewUtil and
 * takes its zoom support and initial zoom from ThreadViewUtil queries on itself.
 */
package com.zendeno.frontend.views.memory.classtracker;

import com.zendeno.frontend.d.b.charts.GraphComponent;
import com.zendeno.frontend.i.windows.ThreadViewUtil;

public class ClassTrackerTable extends GraphComponent
{
    public ClassTrackerTable(ClassTrackerView v)
    {
        super(v);

        ThreadViewUtil.attachView(this,
                                  v);
    }

    @Override
    protected boolean supportsZoom()
    {
        return ThreadViewUtil.hasServer(this);
    }

    @Override
    public int getInitialZoom()
    {
        return ThreadViewUtil.getSessionCount(this);
    }
}
