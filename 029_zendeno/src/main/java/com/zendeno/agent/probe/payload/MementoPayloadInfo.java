/*
 * Carries an arbitrary memento object and a caller-given type alongside the base timing data.
 * getType returns that type, so the type takes part in equals and hashCode and is the first field
 * that write emits. The memento itself is never written or compared.
 */
package com.zendeno.agent.probe.payload;

import com.zendeno.agent.probe.recording.ProbeContext;

/**
 * <p>This class contains payload that can handle an arbitrary <em>memento object</em> and its
 * assigned type.</p>
 */
public class MementoPayloadInfo extends BasePayloadInfo
{
    private Object memento;
    private int payloadType;

    public MementoPayloadInfo(Object descriptor, Object memento, int payloadType)
    {
        super(descriptor);
        this.memento = memento;
        this.payloadType = payloadType;
    }

    public MementoPayloadInfo(ProbeContext context, String description, Object memento, int payloadType)
    {
        super(context, description);
        this.memento = memento;
        this.payloadType = payloadType;
    }

    public Object getMemento()
    {
        return memento;
    }

    public void setMemento(Object memento)
    {
        this.memento = memento;
    }

    public int getType()
    {
        return payloadType;
    }

}
