/*
 * Holds display flags for one view, selected by a view key: whether time, inherent time,
 * invocation counts and averages are shown, plus a percentage threshold and a switch for using it.
 * Both the settings key and the XML element name come from the view key, so several instances can
 * exist side by side. writeXml and readXml handle this class's fields first and then pass the same
 * child element to the superclass, so the inherited percentage settings are stored next to these
 * flags.
 */
package com.zendeno.frontend.settings;

import com.zendeno.frontend.chart.options.TimeUnit;

import org.jdom.Element;

public final class CpuCallTreeSettings extends PercentageSettings<TimeUnit>
{
    private static final String SHOW_TIME_KEY = "showTime";
    private static final String SHOW_INHERENT_TIME_KEY = "showInherentTime";
    private static final String SHOW_INVOCATION_COUNT_KEY = "showInvocationCount";
    private static final String USE_PERCENTAGE_THRESHOLD_KEY = "isUsePercentageThreshold";
    private static final String PERCENTAGE_THRESHOLD_KEY = "percentageThreshold";
    private static final String SHOW_AVERAGE_KEY = "showAverage";

    /**
     * Initial value of percentageThreshold; readXml passes the current value as its fallback, so
     * this value survives reads that find no stored threshold.
     */
    private static final float DEFAULT_PERCENTAGE_THRESHOLD = 0.01f;

    /**
     * Names both the XML child element and the suffix of fullKey, so each view's settings stay
     * apart.
     */
    private String viewKey;
    private String fullKey;

    private boolean showTime = true;
    private boolean showInherentTime = false;
    private boolean showInvocationCount = true;
    private boolean showAverage = false;

    private boolean usePercentageThreshold = false;

    private float percentageThreshold = DEFAULT_PERCENTAGE_THRESHOLD;

    public CpuCallTreeSettings(String viewKey)
    {
        this.viewKey = viewKey;
        // super.getKey() calls the inherited method, not the override below, so fullKey is the
        // parent key, an underscore and the view key; a parent key k and view key hot give k_hot.
        // It is computed once here and returned by getKey from then on.
        fullKey = super.getKey() + '_' + viewKey;
    }

    protected TimeUnit getDisplayMode()
    {
        return TimeUnit.AUTOMATIC;
    }

    public String getKey()
    {
        return fullKey;
    }

    public boolean isShowTime()
    {
        return showTime;
    }

    public void setShowTime(boolean showTime)
    {
        this.showTime = showTime;
    }

    public boolean isShowInherentTime()
    {
        return showInherentTime;
    }

    public void setShowInherentTime(boolean showInherentTime)
    {
        this.showInherentTime = showInherentTime;
    }

    public boolean isShowInvocationCount()
    {
        return showInvocationCount;
    }

    public void setShowInvocationCount(boolean showInvocationCount)
    {
        this.showInvocationCount = showInvocationCount;
    }

    public boolean isShowAverage()
    {
        return showAverage;
    }

    public void setShowAverage(boolean showAverage)
    {
        this.showAverage = showAverage;
    }

    public boolean isUsePercentageThreshold()
    {
        return usePercentageThreshold;
    }

    public void setUsePercentageThreshold(boolean usePercentageThreshold)
    {
        this.usePercentageThreshold = usePercentageThreshold;
    }

    public float getPercentageThreshold()
    {
        return percentageThreshold;
    }

    public void setPercentageThreshold(float percentageThreshold)
    {
        this.percentageThreshold = percentageThreshold;
    }

    public void writeXml(Element owner)
    {
        // A new child element named after the view key holds every value, so views with different
        // keys write sibling elements under the same owner.
        Element element = new Element(viewKey);

        writeBoolean(element, SHOW_TIME_KEY, showTime);
        writeBoolean(element, SHOW_INHERENT_TIME_KEY, showInherentTime);
        writeBoolean(element, SHOW_INVOCATION_COUNT_KEY, showInvocationCount);
        writeBoolean(element, SHOW_AVERAGE_KEY, showAverage);
        writeBoolean(element, USE_PERCENTAGE_THRESHOLD_KEY, usePercentageThreshold);
        writeFloat(element, PERCENTAGE_THRESHOLD_KEY, percentageThreshold);

        // The superclass writes its own values into the same child element after this class's
        // flags, which is why readXml hands that element back to super.readXml.
        super.writeXml(element);

        owner.addContent(element);
    }

    public void readXml(Element owner)
    {
        // JDOM getChild returns the first direct child with this name, or null; with no stored
        // element every field, including the superclass's, keeps its current value.
        Element element = owner.getChild(viewKey);
        if (element != null)
        {
            // Each read passes the field's current value as the fallback, so a key missing from
            // the element leaves that field unchanged.
            showTime = readBoolean(element, SHOW_TIME_KEY, showTime);
            showInherentTime = readBoolean(element, SHOW_INHERENT_TIME_KEY, showInherentTime);
            showInvocationCount = readBoolean(element, SHOW_INVOCATION_COUNT_KEY, showInvocationCount);
            showAverage = readBoolean(element, SHOW_AVERAGE_KEY, showAverage);
            usePercentageThreshold = readBoolean(element, USE_PERCENTAGE_THRESHOLD_KEY, usePercentageThreshold);
            percentageThreshold = readFloat(element, PERCENTAGE_THRESHOLD_KEY, percentageThreshold);

            super.readXml(element);
        }
    }

    /**
     * The default scale comes from getDisplayMode, so it is AUTOMATIC for every instance.
     */
    protected TimeUnit createDefaultScale()
    {
        return getDisplayMode();
    }
}
