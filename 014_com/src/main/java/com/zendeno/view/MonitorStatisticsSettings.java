/*
 * Persists blocking and waiting time-unit choices, both AUTOMATIC by default, in a
 * monitorStatistics element. The element is added after the base class has handled the same parent
 * element.
 */
package com.zendeno.view;

import com.welneria.framework.util.PersistentEnum;
import com.zendeno.view.config.option.TimeUnit2;

import org.jdom2.Element;

public class MonitorStatisticsSettings extends ViewSettingsBase {

    private static final String MONITOR_STATISTICS_TAG = "monitorStatistics";
    private static final String BLOCKING_SCALE_TAG = "blockingScale";
    private static final String WAITING_SCALE_TAG = "waitingScale";

    private TimeUnit2 blockingScale = TimeUnit2.AUTOMATIC;
    private TimeUnit2 waitingScale = TimeUnit2.AUTOMATIC;

    public TimeUnit2 getBlockingScale() {
        return blockingScale;
    }

    public void setBlockingScale(TimeUnit2 blockingScale) {
        this.blockingScale = blockingScale;
    }

    public TimeUnit2 getWaitingScale() {
        return waitingScale;
    }

    public void setWaitingScale(TimeUnit2 waitingScale) {
        this.waitingScale = waitingScale;
    }

    @Override
    public void writeSettings(Element settings) {
        // The base version gets the parent element, not the child, so anything it writes lands
        // outside monitorStatistics.
        super.writeSettings(settings);

        Element child = new Element(MONITOR_STATISTICS_TAG);

        writeValue(child, BLOCKING_SCALE_TAG, (PersistentEnum) blockingScale);
        writeValue(child, WAITING_SCALE_TAG, (PersistentEnum) waitingScale);

        settings.addContent(child);
    }

    @Override
    public void readSettings(Element settings) {
        // Reading the base values first means they are restored even when the monitorStatistics
        // element is absent.
        super.readSettings(settings);

        Element child = settings.getChild(MONITOR_STATISTICS_TAG);
        if (child == null) {
            return;
        }

        // These tags mirror writeSettings exactly, and the current value is passed along with each
        // read.
        blockingScale = (TimeUnit2) readEnum(child, BLOCKING_SCALE_TAG, (Enum) blockingScale);
        waitingScale = (TimeUnit2) readEnum(child, WAITING_SCALE_TAG, (Enum) waitingScale);
    }

}
