package com.zendeno.agent.probe;

import com.zendeno.agent.probe.structures.TrackingInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Keeps the recording and tracking settings requested for probes by name. Agent stores a setting
 * here when no probe of that name is registered yet (or for "builtin.AllCustom"), and
 * EventRecorder.applySpec reads it back when a probe of that name is added later.
 */
public class FilterSpecParser {
    public static final FilterSpecParser INSTANCE = new FilterSpecParser();

    /**
     * Settings stored under this name apply to every probe that has no setting of its own.
     */
    private static final String ALL_CUSTOM = "builtin.AllCustom";

    private final Map<String, RecordingSpec> recordings = new HashMap<String, RecordingSpec>();
    private final Map<String, List<TrackingSpec>> trackings = new HashMap<String, List<TrackingSpec>>();

    /**
     * explicit is true when the probe was named by the user, false when the setting came from the
     * session configuration; startRecordingProfile drops only the latter.
     */
    public synchronized void storeRecording(String probeName, boolean enabled, boolean events, boolean explicit) {
        recordings.put(probeName, new RecordingSpec(enabled, events, explicit));
    }

    /**
     * A later setting for the same tracking info replaces the earlier one.
     */
    public synchronized void storeTracking(String probeName, TrackingInfo info, boolean enabled, boolean keepFinished) {
        List<TrackingSpec> list = trackings.get(probeName);
        if (list == null) {
            list = new ArrayList<TrackingSpec>();
            trackings.put(probeName, list);
        }
        for (Iterator<TrackingSpec> it = list.iterator(); it.hasNext();) {
            if (it.next().info.equals(info)) {
                it.remove();
            }
        }
        list.add(new TrackingSpec(info, enabled, keepFinished));
    }

    /**
     * A new recording profile replaces the settings of the previous configuration; settings the
     * user asked for by probe name stay.
     */
    public synchronized void startRecordingProfile() {
        for (Iterator<RecordingSpec> it = recordings.values().iterator(); it.hasNext();) {
            if (!it.next().explicit) {
                it.remove();
            }
        }
    }

    public synchronized void reset() {
        recordings.clear();
        trackings.clear();
    }

    private synchronized RecordingSpec getRecording(String probeName) {
        RecordingSpec spec = recordings.get(probeName);
        if (spec == null) {
            spec = recordings.get(ALL_CUSTOM);
        }
        return spec == null ? RecordingSpec.OFF : spec;
    }

    private synchronized TrackingSpec[] getTrackings(String probeName) {
        List<TrackingSpec> list = trackings.get(probeName);
        if (list == null) {
            list = trackings.get(ALL_CUSTOM);
        }
        return list == null ? new TrackingSpec[0] : list.toArray(new TrackingSpec[list.size()]);
    }

    /**
     * Recording setting of one probe; a probe with no stored setting does not record.
     */
    public static class RecordingSpec {
        static final RecordingSpec OFF = new RecordingSpec(false, false, false);

        public final boolean enabled;
        public final boolean events;
        final boolean explicit;

        RecordingSpec(boolean enabled, boolean events, boolean explicit) {
            this.enabled = enabled;
            this.events = events;
            this.explicit = explicit;
        }

        /**
         * The spec is the probe name.
         */
        public static RecordingSpec parse(String spec) {
            return INSTANCE.getRecording(spec);
        }

        public static TrackingSpec[] parseTrackings(String spec) {
            return INSTANCE.getTrackings(spec);
        }
    }

    public static class TrackingSpec {
        public final TrackingInfo info;
        public final boolean enabled;
        public final boolean keepFinished;

        TrackingSpec(TrackingInfo info, boolean enabled, boolean keepFinished) {
            this.info = info;
            this.enabled = enabled;
            this.keepFinished = keepFinished;
        }
    }
}
