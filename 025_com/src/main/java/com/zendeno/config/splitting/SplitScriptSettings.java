package com.zendeno.config.splitting;

import java.util.ArrayList;
import java.util.List;

/**
 * The splitting scripts of a probe for one splitting type, applied in list order as nested levels,
 * and whether this set is the one in use.
 */
public class SplitScriptSettings {
    private final List<SplitScript> scripts = new ArrayList<SplitScript>();
    private boolean active;

    /**
     * The live list; callers may change it in place.
     */
    public List<SplitScript> getScripts() {
        return scripts;
    }

    /**
     * A new, empty script for this set; it is not added to the list.
     */
    public SplitScript createScript() {
        return new SplitScript();
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
