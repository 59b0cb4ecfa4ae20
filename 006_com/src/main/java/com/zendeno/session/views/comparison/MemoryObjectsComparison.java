package com.zendeno.session.views.comparison;

import com.zendeno.session.view.HeapClassesView;
import com.zendeno.view.DifferenceOptions;
import com.zendeno.view.config.difference.DifferenceDisplayType;

import org.jdom2.Element;

/**
 * Settings of the objects comparison view: the size unit, the primary measure (instance count or
 * shallow size) and how differences are displayed.
 */
public class MemoryObjectsComparison extends HeapClassesView implements DifferenceOptions {
    private static final String SHOW_DIFFERENCE_KEY = "showDifference";

    private DifferenceDisplayType differenceDisplayType = DifferenceDisplayType.VALUES;
    private boolean showZeroValues = false;
    private boolean showDifference = false;

    public MemoryObjectsComparison(String key) {
        super(key);
    }

    @Override
    public DifferenceDisplayType getDifferenceDisplayType() {
        return differenceDisplayType;
    }

    @Override
    public void setDifferenceDisplayType(DifferenceDisplayType type) {
        this.differenceDisplayType = type;
    }

    @Override
    public boolean isShowZeroValues() {
        return showZeroValues;
    }

    @Override
    public void setShowZeroValues(boolean showZeroValues) {
        this.showZeroValues = showZeroValues;
    }

    @Override
    public boolean isShowDifference() {
        return showDifference;
    }

    @Override
    public void setShowDifference(boolean showDifference) {
        this.showDifference = showDifference;
    }

    @Override
    public void writeSettings(Element element) {
        super.writeSettings(element);
        element.setAttribute(DIFFERENCE_DISPLAY_TYPE_TAG, differenceDisplayType.getXMLValue());
        writeAttribute(element, SHOW_ZERO_VALUES_TAG, showZeroValues);
        writeAttribute(element, SHOW_DIFFERENCE_KEY, showDifference);
    }

    @Override
    public void readSettings(Element element) {
        super.readSettings(element);
        String displayType = element.getAttributeValue(DIFFERENCE_DISPLAY_TYPE_TAG);
        DifferenceDisplayType[] types = DifferenceDisplayType.values();
        for (int i = 0; i < types.length; i++) {
            if (types[i].getXMLValue().equals(displayType)) {
                differenceDisplayType = types[i];
            }
        }
        showZeroValues = readAttribute(element, SHOW_ZERO_VALUES_TAG, showZeroValues);
        showDifference = readAttribute(element, SHOW_DIFFERENCE_KEY, showDifference);
    }
}
