/*
 * Collects telemetry metrics into groups keyed by Telemetry.value(). registerMetrics then writes
 * each group into MetaDataImpl. For every group it starts a telemetry group and adds one custom
 * telemetry per metric. It also sets each metric's scale from the group's format and whether any
 * member is fractional. Afterwards the metadata's telemetry flag is set from its telemetry count,
 * and every metric is returned.
 */
package com.zendeno.agent.probe.intercept;

import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.api.agent.probe.Unit;
import com.zendeno.api.probe.injected.telemetry.Telemetry;
import com.zendeno.api.probe.injected.telemetry.TelemetryFormat;
import com.zendeno.api.probe.injected.telemetry.TelemetryUnit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TelemetryRegistry {
    private final static int DEFAULT_PRECISION = 2;
    /**
     * Insertion-ordered, so groups are registered in the order their first metric was added. add
     * never stores an empty list.
     */
    private final Map<String, List<TelemetryMetric>> groupsByValue = new LinkedHashMap<String, List<TelemetryMetric>>();

    public void add(TelemetryMetric metric) {
        Telemetry tel = metric.getTelemetry();
        List<TelemetryMetric> metrics = groupsByValue.get(tel.value());
        if (metrics == null) {
            metrics = new ArrayList<TelemetryMetric>();
            groupsByValue.put(tel.value(), metrics);
        }
        metrics.add(metric);
    }

    public Collection<TelemetryMetric> registerMetrics(MetaDataImpl metaDataImpl) {
        List<TelemetryMetric> retainedMetrics = new ArrayList<TelemetryMetric>();

        for (List<TelemetryMetric> metrics : groupsByValue.values()) {
            TelemetryFormat tf = null;
            String group = null;
            boolean floating = false;

            // Prefer the format of non-relative telemetries
            for (TelemetryMetric metric : metrics) {
                // The first metric's format is taken, and each non-relative metric replaces it.
                // The last non-relative format wins, or the first format if all metrics are
                // relative.
                if (tf == null || !metric.isRelative()) {
                    tf = metric.getTelemetry().format();
                }
                // A group is floating as soon as any one of its metrics is fractional.
                if (!floating) {
                    floating = metric.isFloating();
                }

                // All metrics in a group share the same value, so this always ends up equal to the
                // group's map key.
                group = metric.getTelemetry().value();
            }

            // For double and float give two digits of precision, otherwise
            // give integers
            int treeScaleFactor = 0;
            int formattedScaleFactor = 0;

            if (tf != null) {
                metaDataImpl.startTelemetryGroup(group, tf.stacked());

                // Floating groups get two decimal places. A PERCENT format with scale -2 gives a
                // stored scale of 4 and a formatted scale of 2. Any other floating format with
                // scale 1 gives stored 2 and formatted 3. A non-floating group keeps stored scale
                // 0 and formats with the format's own scale.
                if (floating) {
                    if (tf.scale() < 0 && tf.value() == TelemetryUnit.PERCENT) {
                        treeScaleFactor = DEFAULT_PRECISION
                                - tf.scale();
                        formattedScaleFactor = DEFAULT_PRECISION;
                    }
                    else {
                        treeScaleFactor = DEFAULT_PRECISION;
                        formattedScaleFactor = DEFAULT_PRECISION + tf.scale();
                    }
                }
                else {
                    formattedScaleFactor = tf.scale();
                }
            }

            for (TelemetryMetric metric : metrics) {
                metric.setScale(treeScaleFactor);

                Telemetry tel = metric.getTelemetry();
                // The label is the telemetry's line text when it is non-empty, otherwise its
                // value. Each metric gets the group's shared unit and formatted scale.
                metaDataImpl.addCustomTelemetry(tel.line().length() == 0 ? tel.value() : tel.line(),
                                                toUnit(tf.value()), formattedScaleFactor, "", false);

                retainedMetrics.add(metric);
            }
        }

        // Telemetry is marked enabled only if at least one custom telemetry was registered.
        metaDataImpl.telemetry(metaDataImpl.getTelemetryCount() > 0);
        return retainedMetrics;
    }

    private static Unit toUnit(TelemetryUnit tu) {
        switch (tu) {
            case BYTES: return Unit.BYTES;
            case MICROSECONDS: return Unit.MICROSECONDS;
            case MILLISECONDS: return Unit.MILLISECONDS;
            case PER_SECOND: return Unit.PER_SECOND;
            case PERCENT: return Unit.PERCENT;
            // PLAIN and any unit without its own case map to Unit.PLAIN.
            case PLAIN: default: return Unit.PLAIN;
        }
    }
}
