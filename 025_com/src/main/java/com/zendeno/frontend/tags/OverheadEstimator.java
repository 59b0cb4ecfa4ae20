package com.zendeno.frontend.tags;

import com.zendeno.core.Probe;
import com.zendeno.settings3.ProfileFilter;

import java.util.HashMap;
import java.util.Map;

/**
 * Estimates the overhead of a recording profile from the recordings and probes it switches on,
 * weighted like the recordings of a session: call tracer, monitors and allocation call stacks
 * weigh most, each probe weighs 40.
 */
public class OverheadEstimator extends com.zendeno.frontend.settings.OverheadEstimator {
    private static final Map<String, Integer> WEIGHTS = createWeights();

    private static final String PROBE_PREFIX = "probe.";

    private final ProfileFilter profile;

    /**
     * The estimate for the profile; a null profile estimates 0.
     */
    public static OverheadEstimator estimate(ProfileFilter profile) {
        OverheadEstimator estimator = new OverheadEstimator(profile);
        estimator.compute();
        return estimator;
    }

    private static Map<String, Integer> createWeights() {
        Map<String, Integer> weights = new HashMap<String, Integer>();
        weights.put(ProfileFilter.CPU, 100);
        weights.put(ProfileFilter.CALL_TRACER, 250);
        weights.put(ProfileFilter.MONITORS, 500);
        weights.put(ProfileFilter.ALLOC, 500);
        weights.put(ProfileFilter.COMPLEXITY, 100);
        for (Probe probe : Probe.values())
            weights.put(PROBE_PREFIX + probe.name(), 40);
        return weights;
    }

    private OverheadEstimator(ProfileFilter profile) {
        super(WEIGHTS, 30);
        this.profile = profile;
    }

    @Override
    protected void accumulate() {
        if (profile == null)
            return;
        addWeight(isOn(ProfileFilter.CPU), ProfileFilter.CPU);
        addWeight(isOn(ProfileFilter.CALL_TRACER), ProfileFilter.CALL_TRACER);
        addWeight(isOn(ProfileFilter.MONITORS), ProfileFilter.MONITORS);
        addWeight(isOn(ProfileFilter.ALLOC), ProfileFilter.ALLOC);
        addWeight(isOn(ProfileFilter.COMPLEXITY), ProfileFilter.COMPLEXITY);
        for (Probe probe : Probe.values())
            addWeight(isOn(probe.getName()), PROBE_PREFIX + probe.name());
    }

    private boolean isOn(String key) {
        return profile.containsActionKey(key);
    }

    /**
     * The estimated overhead in percent, 0 to 100.
     */
    public int getPercentage() {
        return Math.max(0, Math.min(100, getEstimate()));
    }
}
