/*
 * Persists one time-unit choice, AUTOMATIC by default, in an element named by the constructor
 * argument. It offers empty writeExtra and readExtra hooks that run after that value, which
 * MonitorHistorySettings uses for its thresholds.
 */
package com.zendeno.view;

import com.welneria.framework.util.PersistentEnum;
import com.zendeno.view.config.option.TimeUnit2;

import org.jdom2.Element;

public class TimeScaleSettings extends ViewSettingsBase {

    private static final String TIME_SCALE_TAG = "timeScale";
    private TimeUnit2 timeScale = TimeUnit2.AUTOMATIC;
    private String elementName;

    public TimeScaleSettings(String elementName) {
        this.elementName = elementName;
    }

    public TimeUnit2 getTimeScale() {
        return timeScale;
    }

    public void setTimeScale(TimeUnit2 timeScale) {
        this.timeScale = timeScale;
    }

    @Override
    public void writeSettings(Element root) {
        // The base class writeSettings is not called, so only the time scale and any extras are
        // written.
        Element child = new Element(elementName);

        writeValue(child, TIME_SCALE_TAG, (PersistentEnum) timeScale);

        writeExtra(child);

        root.addContent(child);
    }

    protected void writeExtra(Element element) {}

    @Override
    public void readSettings(Element root) {
        Element child = root.getChild(elementName);
        // A missing element skips the hook as well, so subclass values also stay unchanged.
        if (child == null) {
            return;
        }

        timeScale = (TimeUnit2) readEnum(child, TIME_SCALE_TAG, (Enum) timeScale);

        readExtra(child);
    }

    protected void readExtra(Element element) {}
}
