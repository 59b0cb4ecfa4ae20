/*
 * Lists the two event metrics that get histograms, duration and throughput. For each metric it
 * bundles a metric kind, a localized label and two titles, and a function that reads the long
 * value from a ProbeEvent. It also holds a getter and setter pair for the logarithmic-axis choice
 * in EventHistogramSettings, a statistics unit and an automatic scale. ProbeEventsView adds a
 * DURATION tab for timed probes and a THROUGHPUT tab for throughput probes, keyed by these
 * constants. All texts are looked up once, when the enum is initialized.
 */
package com.zendeno.frontend.connectionleaks.view;

import com.zendeno.agent.probe.event.ProbeEvent;
import com.zendeno.frontend.units.MetricKind;
import com.zendeno.frontend.statistics.ui.StatisticsUnit;
import com.zendeno.frontend.probes2.ProbeMessages;
import com.zendeno.view.settings.EventHistogramSettings;
import com.zendeno.display.units.ScaleOption;
import com.zendeno.display.units.SizeScale;
import com.zendeno.display.units.TimeScale;

import java.util.function.ToLongFunction;

public enum ProbeEventKind {
    DURATION(MetricKind.DURATION,
             ProbeMessages.getString("event.duration"),
             ProbeMessages.getString("duration.histogram.title"),
             ProbeMessages.getString("events.duration.histogram.title"),
             ProbeEvent::getDuration,
             EventHistogramSettings::isDurationLogarithmic,
             EventHistogramSettings::setDurationLogarithmic,
             StatisticsUnit.TIME,
             TimeScale.AUTOMATIC),

    /**
     * Throughput is paired with MetricKind.MEMORY, the size unit and the automatic size scale, so
     * its values are displayed as sizes, not times.
     */
    THROUGHPUT(MetricKind.MEMORY,
               ProbeMessages.getString("event.throughput"),
               ProbeMessages.getString("throughput.histogram.title"),
               ProbeMessages.getString("events.throughput.histogram.title"),
               ProbeEvent::getThroughput,
               EventHistogramSettings::isThroughputLogarithmic,
               EventHistogramSettings::setThroughputLogarithmic,
               StatisticsUnit.SIZE,
               SizeScale.AUTOMATIC)
    ;

    private final MetricKind category;
    private final String label;
    private final String histogramTitle;
    private final String eventsHistogramTitle;
    /**
     * Applied to an event, yields the long value this kind measures: getDuration or getThroughput.
     */
    private final ToLongFunction<ProbeEvent> valueFunction;
    /**
     * Reads from EventHistogramSettings whether this kind's histogram uses a logarithmic axis.
     */
    private final EventHistogramSettings.LogarithmicGetter valueAggregator;
    /**
     * Stores that logarithmic-axis choice back into EventHistogramSettings for this kind.
     */
    private final EventHistogramSettings.LogarithmicSetter rateAggregator;
    private final StatisticsUnit displayUnit;
    /**
     * Display scale; each kind starts at the automatic scale of its own unit.
     */
    private final ScaleOption collectionMode;

    ProbeEventKind(MetricKind category,
                   String label,
                   String histogramTitle,
                   String eventsHistogramTitle,
                   ToLongFunction<ProbeEvent> valueFunction,
                   EventHistogramSettings.LogarithmicGetter valueAggregator,
                   EventHistogramSettings.LogarithmicSetter rateAggregator,
                   StatisticsUnit displayUnit,
                   ScaleOption collectionMode) {
        this.category = category;
        this.label = label;
        this.histogramTitle = histogramTitle;
        this.eventsHistogramTitle = eventsHistogramTitle;
        this.valueFunction = valueFunction;
        this.valueAggregator = valueAggregator;
        this.rateAggregator = rateAggregator;
        this.displayUnit = displayUnit;
        this.collectionMode = collectionMode;
    }

    public MetricKind getCategory() {
        return category;
    }

    public String getLabel() {
        return label;
    }

    public String getHistogramTitle() {
        return histogramTitle;
    }

    public String getEventsHistogramTitle() {
        return eventsHistogramTitle;
    }

    public ToLongFunction<ProbeEvent> getValueFunction() {
        return valueFunction;
    }

    public EventHistogramSettings.LogarithmicGetter getValueAggregator() {
        return valueAggregator;
    }

    public EventHistogramSettings.LogarithmicSetter getRateAggregator() {
        return rateAggregator;
    }

    public StatisticsUnit getDisplayUnit() {
        return displayUnit;
    }

    public ScaleOption getCollectionMode() {
        return collectionMode;
    }
}
