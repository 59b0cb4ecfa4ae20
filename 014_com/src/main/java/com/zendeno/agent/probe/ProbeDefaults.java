/*
 * Process-wide store, reached through INSTANCE, of recording settings and tracking entries per
 * probe name. The name "builtin.AllCustom" is special: its settings become the fallback for any
 * probe without its own, and its tracking entries are added to every probe's list. All methods are
 * synchronized on the instance, so reads and updates never interleave.
 */
package com.zendeno.agent.probe;

import com.zendeno.agent.probe.structures.TrackingInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProbeDefaults {

    public static final ProbeDefaults INSTANCE = new ProbeDefaults();

    /**
     * Used for any probe name without its own entry; starts, and resets to, both flags off.
     */
    private TrackingSettings defaultSettings = new TrackingSettings(false, false);


    private final List<TrackingEntry> builtinTracking = new ArrayList<TrackingEntry>();
    private final Map<String, TrackingSettings> settingsByName = new HashMap<String, TrackingSettings>();
    private final Map<String, List<TrackingEntry>> trackingByName = new HashMap<String, List<TrackingEntry>>();

    public static class TrackingEntry {

        public final TrackingInfo trackingInfo;
        public final boolean recording;
        public final boolean specialRecording;

        TrackingEntry(TrackingInfo trackingInfo, boolean recording, boolean specialRecording) {
            this.trackingInfo = trackingInfo;
            this.recording = recording;
            this.specialRecording = specialRecording;
        }
    }

    public static class TrackingSettings {
        public final boolean recording;
        public final boolean eventRecording;

        private TrackingSettings(boolean recording, boolean eventRecording) {
            this.recording = recording;
            this.eventRecording = eventRecording;
        }
    }

    public synchronized TrackingSettings settingsFor(String probeName) {
        TrackingSettings result = settingsByName.get(probeName);
        return result != null ? result : defaultSettings;
    }

    /**
     * Leaves the fallback settings and all tracking entries as they are.
     */
    public synchronized void clearSettings() {
        settingsByName.clear();
    }

    public synchronized void putSettings(String probeName, boolean recording, boolean eventRecording, boolean clearSettingsForOthers) {
        // Example: putSettings("builtin.AllCustom", true, false, true) makes every probe without
        // an override record without event recording and drops all overrides. With false as the
        // last argument, existing overrides stay.
        if (probeName.equals("builtin.AllCustom")) {
            defaultSettings = new TrackingSettings(recording, eventRecording);
            if (clearSettingsForOthers) {
                settingsByName.clear();
            }
        } else {
            settingsByName.put(probeName, new TrackingSettings(recording, eventRecording));
        }
    }

    public synchronized void reset() {
        defaultSettings = new TrackingSettings(false, false);
        builtinTracking.clear();
        settingsByName.clear();
        trackingByName.clear();
    }

    public synchronized void addTracking(String probeName, TrackingInfo trackingInfo, boolean recording, boolean specialRecording) {
        List<TrackingEntry> list;
        // Entries under the special name land in the shared list that getTracking appends for
        // every probe.
        if (probeName.equals("builtin.AllCustom")) {
            list = builtinTracking;
        } else {
            list = trackingByName.get(probeName);
            if (list == null) {
                list = new ArrayList<TrackingEntry>();
                trackingByName.put(probeName, list);
            }
        }

        list.add(new TrackingEntry(trackingInfo, recording, specialRecording));
    }

    public synchronized List<TrackingEntry> getTracking(String probeName) {
        List<TrackingEntry> probeTracking = trackingByName.get(probeName);
        // With nothing stored, returns the immutable empty list, which callers must not add to.
        if (builtinTracking.isEmpty() && probeTracking == null) {
            return Collections.emptyList();
        }

        // A new list, so changes to it never reach the store. The probe's own entries come first
        // and the shared ones after.
        List<TrackingEntry> result = new ArrayList<TrackingEntry>();
        if (probeTracking != null) {
            result.addAll(probeTracking);
        }
        result.addAll(builtinTracking);

        return result;
    }
}
