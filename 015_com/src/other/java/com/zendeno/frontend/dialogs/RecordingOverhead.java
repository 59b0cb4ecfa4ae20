/*
 * Scores the overhead of the recordings enabled at startup in a set of profile options, using a
 * fixed weight per recording kind and per probe. It also builds HTML warnings for costly
 * combinations. OverheadEstimate folds the resulting score into its own estimate.
 */
package com.zendeno.frontend.dialogs;

import com.welneria.framework.text.TextUtils;
import com.zendeno.config.Probe;
import com.zendeno.config.general.ProfileOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecordingOverhead extends WeightedOverhead {
    /**
     * Built before the key constants; this works only because they are compile-time constants.
     */
    private static final Map<String, Integer> WEIGHTS = buildWeights();

    private static final String CPU_KEY = "recordCpu";
    private static final String CALL_TRACER_KEY = "recordCallTracer";
    private static final String ALLOC_KEY = "recordAlloc";
    private static final String MONITORS_KEY = "recordMonitors";

    private static final String PROBE_KEY = "recordProbe";

    public static RecordingOverhead create(ProfileOptions profile) {
        RecordingOverhead overhead = new RecordingOverhead(profile);
        // adjustEstimate runs here because the constructor only stores the options.
        overhead.adjustEstimate();
        return overhead;
    }

    public static String describeWarnings(ProfileOptions profileOptions) {
        // Returns null both for missing options and when nothing needs a warning, so callers only
        // need to test for null.
        if (profileOptions == null)
            return null;
        else {
            StringBuilder sb = new StringBuilder();
            List<String> eventTypes = new ArrayList<>();
            if (profileOptions.isRecordingEnabled("callTracer"))
                eventTypes.add("call tracer");
            if (profileOptions.isRecordingEnabled("monitors"))
                eventTypes.add("monitor");
            if (!eventTypes.isEmpty()) {
                sb.append("Enabling <b>");
                TextUtils.appendList(eventTypes, sb);
                sb.append(" recording</b> at startup is not recommended due to excessive overhead. ");
            }
            // Recording CPU and allocation together adds a second sentence after any event-type
            // warning.
            if (profileOptions.isRecordingEnabled("alloc") && profileOptions.isRecordingEnabled("cpu"))
                sb.append("Recording CPU and allocation call stack data at the same time is not recommended. ");
            return sb.length() > 0 ? sb.toString() : null;
        }
    }

    private static Map<String, Integer> buildWeights() {
        Map<String, Integer> weights = new HashMap<>();

        weights.put(CPU_KEY, 100);
        weights.put(CALL_TRACER_KEY, 250);
        weights.put(MONITORS_KEY, 500);
        weights.put(ALLOC_KEY, 500);

        for (Probe probe : Probe.values()) {
            // Probe weights are 40 times the overhead factor, twice the factor used in
            // OverheadEstimate, truncated to int.
            weights.put(PROBE_KEY + probe.name(), (int)(40.0 * probe.getOverheadFactor()));
        }

        return weights;
    }


    private final ProfileOptions settings;

    private RecordingOverhead(ProfileOptions settings) {
        super(WEIGHTS, 30);
        this.settings = settings;
    }

    @Override
    protected void collectKeys() {
        addKeyIf(isEnabled("cpu"), CPU_KEY);
        addKeyIf(isEnabled("callTracer"), CALL_TRACER_KEY);
        addKeyIf(isEnabled("monitors"), MONITORS_KEY);
        addKeyIf(isEnabled("alloc"), ALLOC_KEY);

        for (Probe probe : Probe.values()) {
            // The enabled check uses the probe's getName, while the weight key uses the enum
            // constant name, as in buildWeights.
            addKeyIf(isEnabled(probe.getName()), PROBE_KEY + probe.name());
        }
    }

    private boolean isEnabled(String name) {
        return settings.isRecordingEnabled(name);
    }
}
