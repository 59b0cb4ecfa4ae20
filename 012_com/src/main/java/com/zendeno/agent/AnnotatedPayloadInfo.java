/*
 * Carries one annotation payload: a mutable description and memento plus a fixed type code.
 * Call-tree insertion and time calculation are handed to static AnnotationHandler methods, which
 * receive this object.
 */
package com.zendeno.agent;

import com.zendeno.agent.probe.AnnotationHandler;

import com.zendeno.api.agent.interceptor.PayloadInfo;

public class AnnotatedPayloadInfo extends BasePayloadInfo implements PayloadInfo
{
    private String description;

    private Object memento;

    /**
     * Set only by the constructor; unlike description and memento, it has no setter.
     */
    private int type;

    public AnnotatedPayloadInfo(String description, Object memento, int type)
    {
        this.description = description;
        this.memento = memento;
        this.type = type;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public Object getMemento()
    {
        return memento;
    }

    public void setMemento(Object memento)
    {
        this.memento = memento;
    }

    /**
     * Passes this payload and both flags unchanged to AnnotationHandler.addAnnotation, which
     * decides their effect.
     */
    public void addToCallTree(boolean addComputedTime, boolean isExitMethod)
    {
        AnnotationHandler.addAnnotation(this, addComputedTime, isExitMethod);
    }

    public void calculateTime()
    {
        AnnotationHandler.calculateTime(this);
    }

    public int getType()
    {
        return type;
    }
}
