package com.zendeno.export;

import com.zendeno.settings3.ProfileFilter;

import java.util.List;

/**
 * A named recording profile of the application settings: the keys of the recordings ("cpu",
 * "alloc", ...) and probes it switches on, kept as ProfileFilter's action keys.
 */
public class RecordingProfile extends ProfileFilter {

    public List<String> getRecordingNames() {
        return getActionKeys();
    }

    public List<String> getProbeNames() {
        return getActionKeys();
    }

    public void setProbeNames(List<String> probeNames) {
        setActionKeys(probeNames);
    }

    public List<String> getProbeIds() {
        return getActionKeys();
    }

    public boolean isSelected(String key) {
        return containsActionKey(key);
    }

    public boolean isEnabled(String key) {
        return containsActionKey(key);
    }

    public boolean isFeatureEnabled(String key) {
        return containsActionKey(key);
    }
}
