/*
 * Persists two time-unit choices, totalScale and singleScale, both AUTOMATIC by default, in a
 * methodStatistics element. The base class first gets its turn with the same parent element.
 */
package com.zendeno.view;

import com.welneria.framework.util.PersistentEnum;
import com.zendeno.view.config.option.TimeUnit2;

import org.jdom2.Element;

public class MethodStatisticsSettings extends ViewSettingsBase {

    private static final String METHOD_STATISTICS_TAG = "methodStatistics";
    private static final String TOTAL_SCALE_TAG = "totalScale";
    private static final String SINGLE_SCALE_TAG = "singleScale";

    private TimeUnit2 totalScale = TimeUnit2.AUTOMATIC;
    private TimeUnit2 singleScale = TimeUnit2.AUTOMATIC;

    public TimeUnit2 getTotalScale() {
        return totalScale;
    }

    public void setTotalScale(TimeUnit2 totalScale) {
        this.totalScale = totalScale;
    }

    public TimeUnit2 getSingleScale() {
        return singleScale;
    }

    public void setSingleScale(TimeUnit2 singleScale) {
        this.singleScale = singleScale;
    }

    @Override
    public void writeSettings(Element settings) {
        // The base version receives the parent element rather than the new child, so anything it
        // writes lands beside methodStatistics, not inside it.
        super.writeSettings(settings);

        Element child = new Element(METHOD_STATISTICS_TAG);
        writeValue(child, TOTAL_SCALE_TAG, (PersistentEnum) totalScale);
        writeValue(child, SINGLE_SCALE_TAG, (PersistentEnum) singleScale);

        settings.addContent(child);
    }

    @Override
    public void readSettings(Element settings) {
        // The base read runs before the lookup, so it still happens when the methodStatistics
        // element is missing.
        super.readSettings(settings);

        Element child = settings.getChild(METHOD_STATISTICS_TAG);
        if (child == null) {
            return;
        }

        totalScale = (TimeUnit2) readEnum(child, TOTAL_SCALE_TAG, (Enum) totalScale);
        singleScale = (TimeUnit2) readEnum(child, SINGLE_SCALE_TAG, (Enum) singleScale);
    }

}
