/*
 * Groups the settings objects of a comparison view under one model and stores them in a JDOM
 * element tree. The constructor creates every settings object, passing a fixed tag to those whose
 * constructors take one. writeSettings nests seven of them inside a view element within a
 * comparison element and writes the filter options straight into the comparison element;
 * readSettings walks the same two levels back. Listeners sit in a weak set, and the two notify
 * methods wrap a path in an event whose source is this model.
 */
package com.zendeno.settings4;

import com.welneria.framework.listener.WeakHashSet;
import com.zendeno.settings.AbstractPathSettings;
import com.zendeno.settings.SettingsChangeEvent;
import com.zendeno.settings.ViewFilters;
import com.zendeno.settings.ViewSettingsListener;
import com.zendeno.view.settings.SnapshotSettings;
import com.zendeno.view.config.difference.AllocationCalltreeSettings;
import com.zendeno.view.config.difference.AllocationHotspotsSettings;
import com.zendeno.view.config.difference.CallTreeSettings;
import com.zendeno.view.config.difference.ObjectsComparisonViewSettings;
import com.zendeno.view.config.difference.TimeScaleSettings;

import org.jdom2.Element;

public class SettingsModel extends AbstractPathSettings {
    private static final String COMPARISON_TAG = "comparisonSettings";
    private static final String VIEW_TAG = "viewSettings";
    private static final String TELEMETRY_TAG = "telemetry";
    private static final String CPU_TAG = "cpuHotSpots";
    private static final String PROBE_TAG = "probeHotSpots";

    private SnapshotSettings telemetrySettings;
    private ObjectsComparisonViewSettings threadSettings;
    private AllocationHotspotsSettings eventSettings;
    private TimeScaleSettings cpuHotSpots;
    private TimeScaleSettings probeHotSpots;
    private CallTreeSettings classSettings;
    private AllocationCalltreeSettings memorySettings;
    private ViewFilters comparisonOptions;

    /**
     * Held in a weak set, so registering does not keep a listener reachable; both notify loops
     * skip null entries met while iterating.
     */
    private WeakHashSet<ViewSettingsListener> listeners;

    public SettingsModel() {
        listeners = new WeakHashSet<ViewSettingsListener>();
        telemetrySettings = new SnapshotSettings(TELEMETRY_TAG);
        threadSettings = new ObjectsComparisonViewSettings();
        eventSettings = new AllocationHotspotsSettings();
        cpuHotSpots = new TimeScaleSettings(CPU_TAG);
        probeHotSpots = new TimeScaleSettings(PROBE_TAG);
        classSettings = new CallTreeSettings();
        memorySettings = new AllocationCalltreeSettings();
        comparisonOptions = new ViewFilters();
    }

    public void addListener(ViewSettingsListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ViewSettingsListener listener) {
        listeners.remove(listener);
    }

    /**
     * Builds one event for the path and hands that same instance to onChanged of each non-null
     * listener, in the set's iteration order.
     */
    public void notifyChanged(String path) {
        SettingsChangeEvent entry = new SettingsChangeEvent(this, path);
        for (ViewSettingsListener listener : listeners) {
            if (listener != null) {
                listener.onChanged(entry);
            }
        }
    }

    /**
     * Works like notifyChanged, but wraps the given node id and calls onRestored on each listener
     * instead of onChanged.
     */
    public void notifyRemoved(String nodeId) {
        SettingsChangeEvent entry = new SettingsChangeEvent(this, nodeId);
        for (ViewSettingsListener listener : listeners) {
            if (listener != null) {
                listener.onRestored(entry);
            }
        }
    }

    public SnapshotSettings getTelemetrySettings() {
        return telemetrySettings;
    }

    public ObjectsComparisonViewSettings getThreadSettings() {
        return threadSettings;
    }

    public AllocationHotspotsSettings getEventSettings() {
        return eventSettings;
    }

    public TimeScaleSettings getCpuHotSpots() {
        return cpuHotSpots;
    }

    public TimeScaleSettings getProbeHotSpots() {
        return probeHotSpots;
    }

    public AllocationCalltreeSettings getMemorySettings() {
        return memorySettings;
    }

    public CallTreeSettings getClassSettings() {
        return classSettings;
    }

    public ViewFilters getComparisonOptions() {
        return comparisonOptions;
    }

    /**
     * The order of the write calls fixes the order of children inside the view element. If no
     * child settings writes anything and expanded mode is off, both wrapper elements are dropped
     * and parent gets nothing.
     */
    @Override
    public void writeSettings(Element parent) {
        Element parentElem = new Element(COMPARISON_TAG);
        Element viewSettings = new Element(VIEW_TAG);

        // Telemetry settings use writeTo and readFrom, while the other view settings use
        // writeSettings and readSettings.
        telemetrySettings.writeTo(viewSettings);
        threadSettings.writeSettings(viewSettings);
        eventSettings.writeSettings(viewSettings);
        cpuHotSpots.writeSettings(viewSettings);
        probeHotSpots.writeSettings(viewSettings);
        classSettings.writeSettings(viewSettings);
        memorySettings.writeSettings(viewSettings);

        if (!viewSettings.getChildren().isEmpty() || isExpandedMode()) {
            parentElem.addContent(viewSettings);
        }
        // The filter options write after the view element test, straight into the comparison
        // element, so they alone can make that element non-empty and keep it.
        comparisonOptions.writeSettings(parentElem);
        if (!parentElem.getChildren().isEmpty() || isExpandedMode()) {
            parent.addContent(parentElem);
        }
    }

    /**
     * With no comparison element, every current value is left as it was. A missing view element
     * skips only the seven view readers; the filter options are still read from the comparison
     * element.
     */
    @Override
    public void readSettings(Element parent) {
        Element child = parent.getChild(COMPARISON_TAG);
        if (child == null) {
            return;
        }

        Element childViewSettings = child.getChild(VIEW_TAG);
        if (childViewSettings != null) {
            telemetrySettings.readFrom(childViewSettings);
            threadSettings.readSettings(childViewSettings);
            eventSettings.readSettings(childViewSettings);
            cpuHotSpots.readSettings(childViewSettings);
            probeHotSpots.readSettings(childViewSettings);
            classSettings.readSettings(childViewSettings);
            memorySettings.readSettings(childViewSettings);
        }
        comparisonOptions.readSettings(child);
    }

}
