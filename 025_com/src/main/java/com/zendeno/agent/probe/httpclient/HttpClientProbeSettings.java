/*
 * Holds the HTTP client probe's options: how URLs are shown, which calls are tracked, when a
 * response counts as finished, and whether the full query is kept. Values are loaded from XML by
 * readXml or readFrom and written back by writeTo. getChanges, equals and hashCode all compare the
 * same four fields. Two optional scripts, each taking a script context and the URL, become active
 * only when their mode is SCRIPT.
 */
package com.zendeno.agent.probe.httpclient;

import com.zendeno.agent.config.SettingChange;
import com.zendeno.agent.probe.ProbeConfiguration;
import com.zendeno.agent.scripts.HttpClientHotspotScript;
import com.zendeno.agent.scripts.HttpClientTrackingScript;
import com.zendeno.agent.triggers.nanoxml.XMLElement;
import com.zendeno.api.agent.ScriptContext;

import java.io.IOException;
import java.util.EnumSet;

public class HttpClientProbeSettings extends ProbeConfiguration {
    private static final String fullQueryAttr = "fullQuery";
    private static final String hotspotTypeAttr = "hotspotType";
    private static final String trackingTypeAttr = "trackingType";
    private static final String timingAttr = "timing";

    public static final String hotspotScriptKey = "hotspotScript";
    public static final String trackingScriptKey = "trackingScript";

    /**
     * These defaults seed the fields, and the readers fall back to them when an attribute is
     * absent. writeTo names the same values directly as its default labels.
     */
    private static final UrlMode defaultUrlMode = UrlMode.WITHOUT_QUERY;
    private static final TrackingMode defaultTrackingMode = TrackingMode.ALL;
    public static final ResponseTiming defaultTiming = ResponseTiming.BODY_CONSUMED;
    private static final boolean defaultFullQuery = false;

    private boolean fullQuery = defaultFullQuery;
    private UrlMode urlMode = defaultUrlMode;
    private TrackingMode trackingMode = defaultTrackingMode;
    private ResponseTiming timing = defaultTiming;

    public TrackingMode getTrackingMode() {
        return trackingMode;
    }

    public void setUrlMode(UrlMode urlMode) {
        this.urlMode = urlMode;
    }

    public UrlMode getUrlMode() {
        return urlMode;
    }

    public void setFullQuery(boolean fullQuery) {
        this.fullQuery = fullQuery;
    }

    public boolean isFullQuery() {
        return fullQuery;
    }

    public void setTrackingMode(TrackingMode trackingMode) {
        this.trackingMode = trackingMode;
    }

    public ResponseTiming getTiming() {
        return timing;
    }

    public void setTiming(ResponseTiming timing) {
        this.timing = timing;
    }

    /**
     * Returns null whenever urlMode is not SCRIPT, even if a script is stored under
     * hotspotScriptKey.
     */
    public HttpClientHotspotScript getHotspotScript() {
        HttpClientHotspotScript script;
        if (getUrlMode() == UrlMode.SCRIPT) {
            script = (HttpClientHotspotScript) getScript(hotspotScriptKey);
        }
        else {
            script = null;
        }
        return script;
    }

    /**
     * Same rule as getHotspotScript, keyed on trackingMode and trackingScriptKey.
     */
    public HttpClientTrackingScript getTrackingScript() {
        HttpClientTrackingScript script;
        if (getTrackingMode() == TrackingMode.SCRIPT) {
            script = (HttpClientTrackingScript) getScript(trackingScriptKey);
        }
        else {
            script = null;
        }
        return script;
    }


    @Override
    public void readXml(XMLElement xmlElement) throws IOException {
        super.readXml(xmlElement);

        // Each attribute reads as "" when absent, and no label is empty, so fromLabel then keeps
        // the current field value rather than resetting it. For example, a missing timing
        // attribute leaves timing at BODY_CONSUMED on a fresh object.
        urlMode = UrlMode.fromLabel(xmlElement.getStringAttribute(hotspotTypeAttr, ""), urlMode);
        trackingMode = TrackingMode.fromLabel(xmlElement.getStringAttribute(trackingTypeAttr, ""), trackingMode);
        timing = ResponseTiming.fromLabel(xmlElement.getStringAttribute(timingAttr, ""), timing);
        fullQuery = xmlElement.getBooleanAttribute(fullQueryAttr, fullQuery);
    }

    @Override
    public void readFrom(Object xmlElement) {
        // Same parsing as readXml, but through readAttribute and readBoolean on an untyped element
        // object.
        urlMode = UrlMode.fromLabel(readAttribute(xmlElement, hotspotTypeAttr, ""), urlMode);
        trackingMode = TrackingMode.fromLabel(readAttribute(xmlElement, trackingTypeAttr, ""), trackingMode);
        timing = ResponseTiming.fromLabel(readAttribute(xmlElement, timingAttr, ""), timing);
        fullQuery = readBoolean(xmlElement, fullQueryAttr, fullQuery);
    }

    @Override
    public void writeTo(Object xmlElement) {
        // Each value is written together with its default label, which is the same default the
        // field starts with.
        writeAttribute(xmlElement, hotspotTypeAttr, urlMode.getLabel(), UrlMode.WITHOUT_QUERY.getLabel());
        writeAttribute(xmlElement, trackingTypeAttr, trackingMode.getLabel(), TrackingMode.ALL.getLabel());
        writeAttribute(xmlElement, timingAttr, timing.getLabel(), ResponseTiming.BODY_CONSUMED.getLabel());
        writeBoolean(xmlElement, fullQueryAttr, fullQuery, defaultFullQuery);
    }

    /**
     * Any difference in urlMode, trackingMode or fullQuery counts as CORE, while a timing
     * difference alone adds only HTTP_CLIENT_TIMING. For example, BODY_CONSUMED against
     * INITIAL_RESPONSE with everything else equal gives {HTTP_CLIENT_TIMING}; if urlMode also
     * differs the set is {CORE, HTTP_CLIENT_TIMING}. A null or differently classed argument yields
     * just CORE, and equal settings give an empty set.
     */
    public EnumSet<SettingChange> getChanges(ProbeConfiguration otherSettings) {
        if ((otherSettings == null) || (getClass() != otherSettings.getClass())) {
            return EnumSet.of(SettingChange.CORE);
        }
        EnumSet<SettingChange> changes = EnumSet.noneOf(SettingChange.class);
        HttpClientProbeSettings probeSettings = (HttpClientProbeSettings) otherSettings;
        if ((urlMode != probeSettings.urlMode) || (trackingMode != probeSettings.trackingMode) ||
                (fullQuery != probeSettings.fullQuery)) {
            changes.add(SettingChange.CORE);
        }
        if (timing != probeSettings.timing) {
            changes.add(SettingChange.HTTP_CLIENT_TIMING);
        }
        return changes;
    }

    @Override
    public boolean equals(Object o) {
        // Compares only the four options declared here, the same fields hashCode mixes, so equal
        // objects hash alike. State held in ProbeConfiguration is not compared.
        if (this == o) return true;
        if ((o == null) || (getClass() != o.getClass())) return false;

        HttpClientProbeSettings that = (HttpClientProbeSettings) o;

        if (urlMode != that.urlMode) return false;
        if (trackingMode != that.trackingMode) return false;
        if (timing != that.timing) return false;
        if (fullQuery != that.fullQuery) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = urlMode.hashCode();
        result = 31 * result + trackingMode.hashCode();
        result = 31 * result + timing.hashCode();
        result = 31 * result + (fullQuery ? 1 : 0);
        return result;
    }

    @Override
    public String[] getScriptKeys() {
        return new String[]{hotspotScriptKey, trackingScriptKey};
    }

    @Override
    public String[] getScriptParameterTypes(String name) {
        // Both scripts take the same two parameters, a ScriptContext and the URL as a String,
        // whatever name is asked for.
        return new String[]{ScriptContext.class.getName(), "java.lang.String"};
    }

    @Override
    public String[] getScriptParameterNames(String name) {
        return new String[]{"scriptContext", "url"};
    }

    @Override
    public Class getScriptReturnType(String name) {
        // Any name other than hotspotScriptKey, including unknown names, is treated as the
        // tracking script, with a boolean return and the HttpClientTrackingScript interface.
        return hotspotScriptKey.equals(name) ? String.class : boolean.class;
    }

    @Override
    public Class getScriptInterface(String name) {
        return hotspotScriptKey.equals(name) ? HttpClientHotspotScript.class : HttpClientTrackingScript.class;
    }

    @Override
    public boolean isScriptActive(String name) {
        // Names that belong to neither script of this probe fall through to the superclass.
        boolean result;
        if (hotspotScriptKey.equals(name)) {
            result = urlMode == UrlMode.SCRIPT;
        }
        else if (trackingScriptKey.equals(name)) {
            result = trackingMode == TrackingMode.SCRIPT;
        }
        else {
            result = super.isScriptActive(name);
        }
        return result;
    }
}
