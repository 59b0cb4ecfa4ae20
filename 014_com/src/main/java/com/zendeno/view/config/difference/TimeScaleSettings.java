/*
 * Hotspot difference settings with a time scale, usable under any element name the caller passes.
 * The scale starts at TimeUnit2.AUTOMATIC, is stored as the "scale" attribute and is returned as
 * the chart type.
 */
package com.zendeno.view.config.difference;

import com.welneria.framework.util.XmlEnum;
import com.zendeno.view.config.option.TimeUnit2;
import com.zendeno.view.config.option.UnitScale;

import org.jdom2.Element;

public class TimeScaleSettings extends HotspotsBaseSettings
{
    private static final String SCALE_ATTRIBUTE = "scale";

    private TimeUnit2 scale = TimeUnit2.AUTOMATIC;

    public TimeScaleSettings(String elementName)
    {
        super(elementName);
    }

    public TimeUnit2 getScale()
    {
        return scale;
    }

    public void setScale(TimeUnit2 scale)
    {
        this.scale = scale;
    }

    @Override
    protected void writeExtraXml(Element parent)
    {
        writeEnum(parent, SCALE_ATTRIBUTE, (XmlEnum) scale);
    }

    @Override
    protected void readExtraXml(Element parent)
    {
        scale = (TimeUnit2) readEnum(parent, SCALE_ATTRIBUTE, (Enum) scale);
    }


    /**
     * The chart follows whatever time unit setScale last stored.
     */
    @Override
    public UnitScale getChartType()
    {
        return getScale();
    }
}
