/*
 * Probe settings for splitting requests: a splitting resolution, a URL splitting flag and a full
 * query flag, each readable from XML or from a property object and writable to a property object.
 * It also declares one script slot, requestResolvers, whose scripts take a script context and a
 * servlet request and extend RequestResolverScript. That slot is enabled only when the resolution
 * is SPLITTING_RESOLUTION_FULL; other names fall back to the base class.
 */
package com.zendeno.agent.probe.jdbc;

import com.zendeno.agent.probe.Probe2;
import com.zendeno.agent.scripts.RequestResolverScript;
import com.zendeno.agent.triggers.nanoxml.XMLElement;
import com.zendeno.api.agent.ScriptContext;

import java.io.IOException;

public class RequestResolverConfig extends Probe2 {
    private static final String SPLITTING_RESOLUTION_KEY = "splittingResolution";
    private static final String URL_SPLITTING_KEY = "urlSplitting";
    private static final String FULL_QUERY_KEY = "fullQuery";
    /**
     * Values for splittingResolution; only SPLITTING_RESOLUTION_FULL enables the request resolver
     * scripts.
     */
    public static final int SPLITTING_RESOLUTION_DEFAULT = 1;
    public static final int SPLITTING_RESOLUTION_FULL = 2;

    public static final String REQUEST_RESOLVERS_KEY = "requestResolvers";

    private int splittingResolution = SPLITTING_RESOLUTION_DEFAULT;
    private boolean urlSplitting = true;
    private boolean fullQuery = false;

    public int getSplittingResolution() {
        return splittingResolution;
    }

    public void setSplittingResolution(int splittingResolution) {
        this.splittingResolution = splittingResolution;
    }

    public boolean isFullQuery() {
        return fullQuery;
    }

    public void setFullQuery(boolean fullQuery) {
        this.fullQuery = fullQuery;
    }

    public String[] getRequestResolvers() {
        return getScriptClassNames(REQUEST_RESOLVERS_KEY);
    }

    @Override
    public void readSettings(XMLElement probeElement) throws IOException {
        super.readSettings(probeElement);
        // The two flags keep their current value when their attribute is missing, but the
        // resolution is reset to SPLITTING_RESOLUTION_DEFAULT.
        splittingResolution = probeElement.getIntAttribute(SPLITTING_RESOLUTION_KEY, SPLITTING_RESOLUTION_DEFAULT);
        urlSplitting = probeElement.getBooleanAttribute(URL_SPLITTING_KEY, urlSplitting);
        fullQuery = probeElement.getBooleanAttribute(FULL_QUERY_KEY, fullQuery);
    }

    @Override
    public void readFrom(Object timerProps) {
        // A missing key gives "1"; Integer.parseInt throws NumberFormatException if the stored
        // text is not a whole number.
        splittingResolution = Integer.parseInt(getProperty(timerProps, SPLITTING_RESOLUTION_KEY, String.valueOf(SPLITTING_RESOLUTION_DEFAULT)));
        // Boolean.valueOf is true only for "true" in any case, so any other stored text turns the
        // flag off, while a missing key keeps it on.
        urlSplitting = Boolean.valueOf(getProperty(timerProps, URL_SPLITTING_KEY, "true"));
        fullQuery = Boolean.valueOf(getProperty(timerProps, FULL_QUERY_KEY, "false"));
    }

    @Override
    public void writeTo(Object timerProps) {
        setProperty(timerProps, SPLITTING_RESOLUTION_KEY, String.valueOf(splittingResolution));
        setProperty(timerProps, URL_SPLITTING_KEY, Boolean.toString(urlSplitting));
        setProperty(timerProps, FULL_QUERY_KEY, Boolean.toString(fullQuery));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RequestResolverConfig that = (RequestResolverConfig) o;

        if (urlSplitting != that.urlSplitting) return false;
        if (fullQuery != that.fullQuery) return false;
        if (splittingResolution != that.splittingResolution) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // fullQuery is left out of the hash, so configs that differ only there share a hash code
        // while equals still tells them apart. Example: resolution 2 with URL splitting gives 31 *
        // 2 + 1 = 63.
        return 31 * splittingResolution + (urlSplitting ? 1 : 0);
    }

    public boolean isUrlSplitting() {
        return urlSplitting;
    }

    public void setUrlSplitting(boolean urlSplitting) {
        this.urlSplitting = urlSplitting;
    }

    @Override
    public String[] getScriptNames() {
        return new String[]{REQUEST_RESOLVERS_KEY};
    }

    @Override
    public String[] getSuperClassNames(String s) {
        // The order of the types must match the names in getArgumentNames, position by
        // position.
        return new String[]{ScriptContext.class.getName(), "javax.servlet.http.HttpServletRequest"};
    }

    @Override
    public String[] getArgumentNames(String s) {
        return new String[]{"scriptContext", "servletRequest"};
    }

    @Override
    public Class getArgumentType(String name) {
        // The same type is returned for every argument name, whatever is passed in.
        return String.class;
    }

    @Override
    public Class getSuperClass(String name) {
        return RequestResolverScript.class;
    }

    @Override
    public boolean isRequestResolverEnabled(String name) {
        // With the default resolution 1 this returns false; with 2 it returns true.
        if (REQUEST_RESOLVERS_KEY.equals(name)) {
            return splittingResolution == SPLITTING_RESOLUTION_FULL;
        }
        return super.isRequestResolverEnabled(name);
    }
}
