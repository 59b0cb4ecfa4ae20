package com.zendeno.core.metrics2;

import java.util.EventObject;

/**
 * Event sent to listeners when a metric state has changed.
 */
public class ChangeEvent2 extends EventObject
{
    /**
     * MetricState passes itself as the source.
     */
    public ChangeEvent2( Object source )
    {
        super(source);
    }
}
