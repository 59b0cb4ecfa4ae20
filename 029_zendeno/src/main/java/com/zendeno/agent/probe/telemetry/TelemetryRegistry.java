/*
 * Collects accessors into groups keyed by their annotation's value. registerTelemetryGroups then
 * writes each group to ProbeMetaData as one telemetry group, with one line per accessor. For each
 * group it picks one format and derives a precision and scale from that format and from whether
 * any member returns a fractional type. It applies that scale to every member. Finally it flags
 * the metadata as having telemetry if it holds any lines, and returns the accessors in group
 * order.
 */
package com.zendeno.agent.probe.telemetry;

import com.zendeno.agent.probe.structures.ProbeMetaData;
import com.zendeno.agent.probe.structures.TelemetryType;
import com.zendeno.api.probe.injected.telemetry.Telemetry;
import com.zendeno.api.probe.injected.telemetry.TelemetryFormat;
import com.zendeno.api.probe.injected.telemetry.TelemetryUnit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TelemetryRegistry {
    /**
     * Insertion-ordered, so groups are registered in the order their first accessor was added.
     */
    private final Map<String, List<TelemetryAccessor>>
                                groups = new LinkedHashMap<String, List<TelemetryAccessor>>();

    public void addTelemetry(TelemetryAccessor telemetryAccessor)
    {
        Telemetry telemetry = telemetryAccessor.getTelemetry();
        // Accessors with equal value() share a group, and each group is created only when an
        // accessor is added to it, so it is never empty.
        List<TelemetryAccessor> group = groups.get(telemetry.value());
        if (group == null) {
            groups.put(telemetry.value(), group = new ArrayList<TelemetryAccessor>());
        }
        group.add(telemetryAccessor);
    }

    private static final int DEFAULT_PRECISION = 2;

    public Collection<TelemetryAccessor> registerTelemetryGroups(ProbeMetaData m)
    {
        List<TelemetryAccessor> all = new ArrayList<TelemetryAccessor>();
        for (List<TelemetryAccessor> group : groups.values()) {
            TelemetryFormat format = null;
            String line = null;
            boolean fractional = false;
            for (TelemetryAccessor a : group) {
                // The first member always sets the format; after that, each non-cumulative member
                // replaces it. The result is the last non-cumulative member after the first, or
                // the first member if there is none.
                if (format == null || !a.isCumulative()) {
                    format = a.getTelemetry().format();
                }
                // The whole group counts as fractional if any single member returns a fractional
                // type.
                if (!fractional) {
                    fractional = a.returnsFractional();
                }
                line = a.getTelemetry().value();
            }

            int precision = 0, scale = 0;
            if (format != null) {
                m.startTelemetryGroup(line, format.stacked(), false);
                if (fractional) {
                    // Example: fractional PERCENT with format scale -2 gives precision 2 and scale
                    // 4. Fractional with scale 1 gives precision 3 and scale 2. Non-fractional
                    // with scale 3 gives precision 3 and scale 0.
                    if (format.scale() < 0 && format.value() == TelemetryUnit.PERCENT) {
                        precision = DEFAULT_PRECISION;
                        scale = DEFAULT_PRECISION - format.scale();
                    } else {
                        precision = DEFAULT_PRECISION + format.scale();
                        scale = DEFAULT_PRECISION;
                    }
                } else {
                    precision = format.scale();
                    scale = 0;
                }
            }

            for (TelemetryAccessor a : group) {
                // Every member receives the group's scale, and therefore the same multiplier.
                a.setScale(scale);
                Telemetry telemetry = a.getTelemetry();
                assert format != null;
                // The line name falls back to the group key when line() is empty. The unit and
                // precision come from the group, so all lines in a group share them.
                m.addCustomTelemetry(
                        telemetry.line().length() == 0 ? telemetry.value() : telemetry.line(),
                        toTelemetryKind(format.value()), precision, "", false);
                all.add(a);
            }
        }

        // The flag reflects m's telemetry count after these groups are added.
        m.telemetry(m.getTelemetryCount() > 0);
        return all;
    }


    /**
     * Any unit without a case, PLAIN included, maps to TelemetryType.PLAIN.
     */
    private static TelemetryType toTelemetryKind(TelemetryUnit unit)
    {
        switch(unit) {
            case PERCENT:
                return TelemetryType.PERCENT;
            case BYTES:
                return TelemetryType.BYTES;
            case PER_SECOND:
                return TelemetryType.PER_SECOND;
            case MICROSECONDS:
                return TelemetryType.MICROSECONDS;
            case MILLISECONDS:
                return TelemetryType.MILLISECONDS;
            default:
                return TelemetryType.PLAIN;
        }
    }


}
