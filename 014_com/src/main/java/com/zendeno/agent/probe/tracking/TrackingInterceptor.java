package com.zendeno.agent.probe.tracking;

import com.zendeno.agent.probe.ScriptedProbeBase;
import com.zendeno.agent.triggers.TriggerConfig.ConfigElement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

/**
 * Settings of the built-in tracking interceptor: whether tracking is on, the tracking flag, and
 * the ids of the tracked types, kept as a comma separated list in the "typeIds" attribute.
 */
public class TrackingInterceptor extends ScriptedProbeBase {

    private static final String TRACKING_ENABLED = "trackingEnabled";
    private static final String TRACKING_FLAG = "trackingFlag";
    private static final String TYPE_IDS = "typeIds";

    private boolean trackingEnabled;
    private boolean trackingFlag;
    private List<Integer> typeIds = new ArrayList<Integer>();

    public boolean isTrackingEnabled() {
        return trackingEnabled;
    }

    public void setTrackingEnabled(boolean trackingEnabled) {
        this.trackingEnabled = trackingEnabled;
    }

    public boolean isTrackingFlag() {
        return trackingFlag;
    }

    public void setTrackingFlag(boolean trackingFlag) {
        this.trackingFlag = trackingFlag;
    }

    public List<Integer> getTypeIds() {
        return typeIds;
    }

    public void setTypeIds(List<Integer> typeIds) {
        this.typeIds = typeIds;
    }

    public void loadConfig(ConfigElement configElement) throws IOException {
        super.loadConfig(configElement);
        trackingEnabled = configElement.getBoolean(TRACKING_ENABLED, false);
        trackingFlag = configElement.getBoolean(TRACKING_FLAG, false);
        typeIds = parseTypeIds(configElement.getString(TYPE_IDS, ""));
    }

    public void onExit(Object data) {
        Element element = (Element) data;
        trackingEnabled = Boolean.valueOf(element.getAttributeValue(TRACKING_ENABLED, "false"));
        trackingFlag = Boolean.valueOf(element.getAttributeValue(TRACKING_FLAG, "false"));
        typeIds = parseTypeIds(element.getAttributeValue(TYPE_IDS, ""));
    }

    public void onEnter(Object data) {
        Element element = (Element) data;
        element.setAttribute(TRACKING_ENABLED, Boolean.toString(trackingEnabled));
        element.setAttribute(TRACKING_FLAG, Boolean.toString(trackingFlag));
        StringBuilder ids = new StringBuilder();
        for (Integer id : typeIds) {
            if (ids.length() > 0) {
                ids.append(',');
            }
            ids.append(id);
        }
        element.setAttribute(TYPE_IDS, ids.toString());
    }

    private static List<Integer> parseTypeIds(String text) {
        List<Integer> ids = new ArrayList<Integer>();
        for (String part : text.split(",")) {
            if (part.trim().length() > 0) {
                ids.add(Integer.valueOf(part.trim()));
            }
        }
        return ids;
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        TrackingInterceptor that = (TrackingInterceptor) o;
        return trackingEnabled == that.trackingEnabled && trackingFlag == that.trackingFlag
                && typeIds.equals(that.typeIds);
    }

    public int hashCode() {
        int result = trackingEnabled ? 1 : 0;
        result = 31 * result + (trackingFlag ? 1 : 0);
        result = 31 * result + typeIds.hashCode();
        return result;
    }
}
