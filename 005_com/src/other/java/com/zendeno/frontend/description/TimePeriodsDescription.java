/*
 * Describes a selection limited to one or more time periods, each given as a pair of from and to
 * strings. The pairs become display labels for the label section superclass and are written again
 * as period elements in the XML details.
 */
package com.zendeno.frontend.description;

import com.zendeno.frontend.heap.selection.DescriptionContext;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;

import org.jdom2.Element;

public class TimePeriodsDescription extends LabelSection {
    private String[] fromValues;
    private String[] toValues;

    /**
     * Builds one label per pair; toValues must be at least as long as fromValues.
     */
    private static String[] describeRanges(String[] fromValues, String[] toValues) {
        String[] result = new String[fromValues.length];
        for (int i = 0; i < fromValues.length; i++) {
            // For example, "10 s" and "20 s" become "from 10 s to 20 s".
            result[i] = "from " + fromValues[i] + " to " + toValues[i];
        }
        return result;
    }

    public TimePeriodsDescription(String[] fromValues, String[] toValues, DescriptionContext ctx) {
        // Labels are built before super runs, since fields cannot be set before the superclass
        // constructor call.
        super(describeRanges(fromValues, toValues), ctx);
        this.fromValues = fromValues;
        this.toValues = toValues;
    }

    @Override
    protected String multipleTitle() {
        return HeapWalkerMessages.getString("multiple.time.periods.label");
    }

    @Override
    protected String singleTitle() {
        return HeapWalkerMessages.getString("time.period.label");
    }

    @Override
    public String getXmlName() {
        return "time";
    }

    @Override
    protected void addDetailsXml(Element parent) {
        super.addDetailsXml(parent);
        // One period element per pair, with the raw strings as from and to attributes.
        for (int i = 0; i < fromValues.length; i++) {
            Element element = new Element("period");
            element.setAttribute("from", fromValues[i]);
            element.setAttribute("to", toValues[i]);
            parent.addContent(element);
        }
    }
}
