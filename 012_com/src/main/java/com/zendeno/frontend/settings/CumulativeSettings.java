/*
 * Adds one named flag, cumulate, to the inherited size-scale percentage settings and writes both
 * into a child element named after the instance name; the settings key is the parent key with an
 * underscore and the name appended.
 */
package com.zendeno.frontend.settings;

import com.zendeno.frontend.chart.options.SizeUnit;

import org.jdom.Element;

public final class CumulativeSettings extends CumulativeSettingsBase
{
    private static final String CUMULATE_KEY = "cumulate";
    private String name;
    private String fullKey;

    private boolean cumulate = true;

    public CumulativeSettings(String name)
    {
        this.name = name;
        // super.getKey() bypasses the override, so the key is computed once as parent key + '_' +
        // name.
        fullKey = super.getKey() + '_' + name;
    }

    protected SizeUnit getDisplayMode()
    {
        return SizeUnit.AUTOMATIC;
    }

    public boolean isCumulate()
    {
        return cumulate;
    }

    public void setCumulate(boolean cumulate)
    {
        this.cumulate = cumulate;
    }

    public String getKey()
    {
        return fullKey;
    }

    public void writeXml(Element owner)
    {
        Element element = new Element(name);

        writeBoolean(element, CUMULATE_KEY, cumulate);

        super.writeXml(element);

        owner.addContent(element);
    }

    public void readXml(Element owner)
    {
        // Without a matching child the flag and the inherited settings keep their current values;
        // a missing cumulate key also keeps the current flag.
        Element element = owner.getChild(name);
        if (element != null)
        {
            cumulate = readBoolean(element, CUMULATE_KEY, cumulate);

            super.readXml(element);
        }
    }

    protected SizeUnit createDefaultScale()
    {
        return getDisplayMode();
    }
}
