package com.zendeno.frontend.description;

import com.zendeno.frontend.heap.walker.HeapWalkerView;

import org.jdom.Element;

/**
 * A node to represent time periods, each given by a start time and an end time as strings.
 */
public class TimePeriodNode extends MultiLabelDescription {

    // instance fields ---------------------------------------------------------

    /**
     * Start times of the periods.
     */
    private String[]           fromValues;

    /**
     * End times of the periods.
     */
    private String[]           toValues;

    // private static methods --------------------------------------------------

    private static String[] rangeLabels(String[] fromValues, String[] toValues) {
        // The two arrays are paired by index; toValues must be at least as long as fromValues. For
        // example, "10s" and "20s" give "from 10s to 20s".
        final String[] result = new String[fromValues.length];
        for (int i = 0; i < fromValues.length; i++)
            result[i] = "from " + fromValues[i] + " to " + toValues[i];
        return result;
    }

    // constructors ------------------------------------------------------------

    public TimePeriodNode(String[] fromValues, String[] toValues, HeapWalkerView host) {
        super(rangeLabels(fromValues, toValues), host);
        this.fromValues = fromValues;
        this.toValues = toValues;
    }

    // protected methods -------------------------------------------------------

    @Override
    protected String getPluralName() {
        return "time periods";
    }

    @Override
    protected String getSingularName() {
        return "Time period";
    }

    // XmlExportable implementation --------------------------------------------

    @Override
    public String getElementName() {
        return "time";
    }

    /**
     * One period element per pair, with the same index pairing as in the labels.
     */
    @Override
    protected void addChildren(Element parent) {
        super.addChildren(parent);
        for(int i = 0; i < fromValues.length; i++) {
            Element periodElement = new Element("period");
            periodElement.setAttribute("from", fromValues[i]);
            periodElement.setAttribute("to", toValues[i]);
            parent.addContent(periodElement);
        }
    }

}
