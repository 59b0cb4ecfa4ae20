/*
 * Keeps the call tracer view's options and writes them as attributes of a "callTracer" child
 * element that is appended to the given parent. readSettings reads the same five attributes back
 * from that child and leaves every field unchanged if the child is missing. writeSettings makes no
 * super.writeSettings call, so only these five attributes are stored.
 */
package com.zendeno.view;

import com.welneria.framework.util.PersistentEnum;
import com.zendeno.view.config.option.RelativeMode;

import org.jdom2.Element;

public final class CallTracerSettings extends ViewSettingsBase
{
    /**
     * Starting value for threshold; because it is public, other classes can also read it.
     */
    public final static int defaultThreshold = 100000;
    private static final String callTracerTag = "callTracer";
    /**
     * The int threshold is stored under the "percentageThreshold" attribute, so the attribute name
     * differs from the field name; renaming this constant changes where both writeSettings and
     * readSettings look.
     */
    private static final String percentageThresholdTag = "percentageThreshold";
    private static final String recordFilteredTag = "recordFiltered";
    private static final String timeDisplayTag = "timeDisplay";
    private static final String showSignatureTag = "showSignature";
    private static final String showClassNamesForMethodsTag = "showClassNamesForMethods";

    private int threshold = defaultThreshold;
    private boolean recordFiltered = false;
    private RelativeMode timeDisplay = RelativeMode.RELATIVE_TO_FIRST_TRACE;
    private boolean showSignature = true;
    private boolean showClassNamesForMethods = false;

    public int getThreshold()
    {
        return threshold;
    }

    public void setThreshold(int threshold)
    {
        this.threshold = threshold;
    }

    public void setRecordFiltered(boolean recordFiltered)
    {
        this.recordFiltered = recordFiltered;
    }

    public boolean isShowSignature()
    {
        return showSignature;
    }

    public void setShowSignature(boolean showSignature)
    {
        this.showSignature = showSignature;
    }

    public RelativeMode getTimeDisplay()
    {
        return timeDisplay;
    }

    public void setTimeDisplay(RelativeMode timeDisplay)
    {
        this.timeDisplay = timeDisplay;
    }

    public boolean isRecordFiltered()
    {
        return recordFiltered;
    }

    public boolean isShowClassNamesForMethods()
    {
        return showClassNamesForMethods;
    }

    public void setShowClassNamesForMethods(boolean showClassNamesForMethods)
    {
        this.showClassNamesForMethods = showClassNamesForMethods;
    }

    @Override
    public void writeSettings(Element element)
    {
        Element callTracerElement = new Element(callTracerTag);
        writeAttribute(callTracerElement, percentageThresholdTag, threshold);
        writeAttribute(callTracerElement, recordFilteredTag, recordFiltered);
        writeAttribute(callTracerElement, timeDisplayTag, (PersistentEnum) timeDisplay);
        writeAttribute(callTracerElement, showSignatureTag, showSignature);
        writeAttribute(callTracerElement, showClassNamesForMethodsTag, showClassNamesForMethods);

        element.addContent(callTracerElement);
    }

    @Override
    public void readSettings(Element element)
    {
        Element child = element.getChild(callTracerTag);
        // Returning here before touching any field means a missing section keeps the initial
        // values or the values set earlier.
        if (child == null)
            return;
        // Each read passes the field's current value as the fallback argument, with the tag
        // constants shared with writeSettings.
        threshold = readAttribute(child, percentageThresholdTag, threshold);
        recordFiltered = readAttribute(child, recordFilteredTag, recordFiltered);
        timeDisplay = (RelativeMode) readEnum(child, timeDisplayTag, (Enum) timeDisplay);
        showSignature = readAttribute(child, showSignatureTag, showSignature);
        showClassNamesForMethods = readAttribute(child, showClassNamesForMethodsTag, showClassNamesForMethods);
    }
}
