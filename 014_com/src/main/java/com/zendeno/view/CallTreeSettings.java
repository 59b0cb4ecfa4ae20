/*
 * Stores a call tree view's display options under a child element named at construction, and
 * writes the inherited PercentageBarSettings attributes into that same element. The element name
 * is also the suffix of the name returned by getClassName, so instances built with different
 * element names report different class names. The class extends the raw PercentageBarSettings
 * type, so its scale is typed as Enum, and the default it supplies is a TimeUnit2 value.
 */
package com.zendeno.view;

import com.zendeno.view.config.option.TimeUnit2;

import org.jdom2.Element;

public final class CallTreeSettings extends PercentageBarSettings
{
    private static final String showTimeTag = "showTime";
    private static final String showInherentTimeTag = "showInherentTime";
    private static final String showInvocationCountTag = "showInvocationCount";
    private static final String isUsePercentageThresholdTag = "isUsePercentageThreshold";
    private static final String percentageThresholdTag = "percentageThreshold";
    private static final String showAverageTag = "showAverage";

    /**
     * 0.01f is the starting percentageThreshold, used until a stored value or the setter replaces
     * it.
     */
    private static final float defaultPercentageThreshold = 0.01f;

    /**
     * Serves as the XML child name and as the suffix in fullName.
     */
    private String elementName;
    private boolean showTime = true;
    private boolean showInherentTime = false;
    private boolean showInvocationCount = true;
    private boolean showAverage = false;
    private boolean isUsePercentageThreshold = false;
    private float percentageThreshold = defaultPercentageThreshold;

    /**
     * Computed once in the constructor; no code here reassigns elementName afterwards, so the two
     * stay in step.
     */
    private String fullName;

    public CallTreeSettings(String elementName)
    {
        this.elementName = elementName;
        // For example, an element name "callTree" gives
        // "com.zendeno.view.CallTreeSettings_callTree". super.getClassName() returns the runtime
        // class name, because this override is not used there.
        this.fullName = super.getClassName() + "_" + elementName;
    }

    /**
     * Returns TimeUnit2.AUTOMATIC, which defaultScale hands to the superclass as the initial
     * scale.
     */
    protected TimeUnit2 defaultMode()
    {
        return TimeUnit2.AUTOMATIC;
    }

    /**
     * Replaces the plain runtime class name, so each element name yields its own identifier.
     */
    @Override
    public String getClassName() {
        return fullName;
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
        return isUsePercentageThreshold;
    }

    public void setUsePercentageThreshold(boolean isUsePercentageThreshold)
    {
        this.isUsePercentageThreshold = isUsePercentageThreshold;
    }

    public float getPercentageThreshold()
    {
        return percentageThreshold;
    }

    public void setPercentageThreshold(float percentageThreshold)
    {
        this.percentageThreshold = percentageThreshold;
    }

    @Override
    public void writeSettings(Element element)
    {
        // This class's attributes come first; super.writeSettings then adds the percentage bar
        // attributes and the scale to this same element, not to the parent.
        Element callTreeElement = new Element(elementName);
        writeAttribute(callTreeElement, showTimeTag, showTime);
        writeAttribute(callTreeElement, showInherentTimeTag, showInherentTime);
        writeAttribute(callTreeElement, showInvocationCountTag, showInvocationCount);
        writeAttribute(callTreeElement, showAverageTag, showAverage);  
        writeAttribute(callTreeElement, isUsePercentageThresholdTag, isUsePercentageThreshold);
        writeAttribute(callTreeElement, percentageThresholdTag, percentageThreshold);
        super.writeSettings(callTreeElement);
        
        element.addContent(callTreeElement);
    }

    @Override
    public void readSettings(Element element)
    {
        Element child = element.getChild(elementName);
        // Returns before any field is read, so all values stay as they were when the child is
        // missing.
        if (child == null)
            return;
        showTime = readAttribute(child, showTimeTag, showTime);
        showInherentTime = readAttribute(child, showInherentTimeTag, showInherentTime);
        showInvocationCount = readAttribute(child, showInvocationCountTag, showInvocationCount);
        showAverage = readAttribute(child, showAverageTag, showAverage);
        isUsePercentageThreshold = readAttribute(child, isUsePercentageThresholdTag, isUsePercentageThreshold);
        percentageThreshold = readAttribute(child, percentageThresholdTag, percentageThreshold);
        // Inherited attributes are read from the child element, matching writeSettings.
        super.readSettings(child);
    }

    /**
     * Invoked from PercentageBarSettings' field initializer while the object is still being built,
     * before elementName and fullName are assigned, so it returns a constant.
     */
    @Override
    protected Enum defaultScale() {
        return defaultMode();
    }
}
