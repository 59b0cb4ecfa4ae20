/*
 * Persists chart options as one XML child element named by the constructor argument. Inside that
 * element it nests the inherited time-based settings, the gridline choice and any subclass extras.
 * Subclasses add state by overriding the empty writeExtra and readExtra hooks, which run last in
 * each direction.
 */
package com.zendeno.view;

import com.welneria.framework.util.PersistentEnum;
import com.zendeno.view.config.option.TickMarks;

import org.jdom2.Element;

public class ChartSettings extends TimeBasedViewSettings {

    private String elementName;
    private String name;

    private static final String GRIDLINES_TAG = "verticalGridlines";
    private TickMarks gridlines = TickMarks.MAJOR_AND_MINOR;

    public ChartSettings(String elementName) {
        this.elementName = elementName;
        // Calls the parent's getClassName explicitly, because the override below returns this
        // field; the two parts are joined with an underscore, so element name classTracker yields
        // the parent name plus _classTracker.
        name = super.getClassName() + "_" + elementName;
    }

    @Override
    public String getClassName() {
        return name;
    }

    public TickMarks getGridlines() {
        return gridlines;
    }

    public void setGridlines(TickMarks gridlines) {
        this.gridlines = gridlines;
    }

    @Override
    public void writeSettings(Element root) {
        Element child = new Element(elementName);

        super.writeSettings(child);

        writeValue(child, GRIDLINES_TAG, (PersistentEnum) gridlines);

        writeExtra(child);

        root.addContent(child);
    }

    @Override
    public void readSettings(Element root) {
        Element child = root.getChild(elementName);
        // When the element is absent, this method changes nothing: the fields here, the inherited
        // ones and the subclass state all keep their current values.
        if (child == null) {
            return;
        }

        super.readSettings(child);

        gridlines = (TickMarks) readEnum(child, GRIDLINES_TAG, (Enum) gridlines);

        readExtra(child);
    }

    protected void writeExtra(Element element) {}
    protected void readExtra(Element element) {}
}
