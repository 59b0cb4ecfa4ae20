/*
 * Holds the request-resolution settings of a scripted probe: mode, retained parameters, URL
 * splitting and full query. loadConfig fills them from a ConfigElement, onEnter writes them as
 * attributes onto a JDOM Element, and onExit reads them back from one, each with its own defaults.
 * The requestResolver script takes uri and queryString strings and is instrumented only in request
 * mode.
 */
package com.zendeno.agent.probe.hibernate;

import com.zendeno.agent.probe.ScriptedProbeBase;
import com.zendeno.agent.triggers.TriggerConfig.ConfigElement;
import com.zendeno.agent.util.Script;

import java.io.IOException;

import org.jdom.Element;

public class RequestResolverProbe extends ScriptedProbeBase {
    private static final String RESOLUTION_ATTRIBUTE = "resolution";
    private static final String RETAINED_PARAMETERS_ATTRIBUTE = "retainedParameters";
    private static final String URL_SPLITTING_ATTRIBUTE = "urlSplitting";
    private static final String FULL_QUERY_ATTRIBUTE = "fullQuery";

    /**
     * These are the mode values kept in resolutionMode. RESOLUTION_URI is the default wherever a
     * value is missing.
     */
    public static final int RESOLUTION_URI = 1;
    public static final int RESOLUTION_QUERY = 2;
    public static final int RESOLUTION_REQUEST = 3;

    public static final String REQUEST_RESOLVER_NAME = "requestResolver";

    private int resolutionMode = RESOLUTION_URI;
    private String retainedParameters = "";
    private boolean urlSplitting = true;
    private boolean fullQuery = false;

    public int getResolution() {
        return resolutionMode;
    }

    public void setResolution(int resolution) {
        this.resolutionMode = resolution;
    }

    public boolean isFullQuery() {
        return fullQuery;
    }

    public void setFullQuery(boolean fullQuery) {
        this.fullQuery = fullQuery;
    }

    public String getRetainedParameters() {
        return retainedParameters;
    }

    public void setRetainedParameters(String retainedParameters) {
        this.retainedParameters = retainedParameters;
    }

    public Script getRequestResolver() {
        return loadScript(REQUEST_RESOLVER_NAME);
    }

    /**
     * resolutionMode and retainedParameters fall back to fixed defaults, while the two flags keep
     * their current values when the attribute is absent.
     */
    public void loadConfig(ConfigElement element) throws IOException {
        super.loadConfig(element);

        resolutionMode = element.getInt(RESOLUTION_ATTRIBUTE, RESOLUTION_URI);
        retainedParameters = element.getString(RETAINED_PARAMETERS_ATTRIBUTE, "");
        urlSplitting = element.getBoolean(URL_SPLITTING_ATTRIBUTE, urlSplitting);
        fullQuery = element.getBoolean(FULL_QUERY_ATTRIBUTE, fullQuery);
    }

    public void onExit(Object configResult) {
        Element element = (Element)configResult;

        // parseInt throws NumberFormatException if the attribute is present but is not an integer.
        resolutionMode = Integer.parseInt(element.getAttributeValue(RESOLUTION_ATTRIBUTE, String.valueOf(RESOLUTION_URI)));
        retainedParameters = element.getAttributeValue(RETAINED_PARAMETERS_ATTRIBUTE, "");
        // Boolean.valueOf returns true only for the text true, ignoring case, so any other value
        // turns the flag off.
        urlSplitting = Boolean.valueOf(element.getAttributeValue(URL_SPLITTING_ATTRIBUTE, "true"));
        fullQuery = Boolean.valueOf(element.getAttributeValue(FULL_QUERY_ATTRIBUTE, "false"));
    }

    public void onEnter(Object result) {
        Element element = (Element)result;
        element.setAttribute(RESOLUTION_ATTRIBUTE, String.valueOf(resolutionMode));
        element.setAttribute(RETAINED_PARAMETERS_ATTRIBUTE, retainedParameters);
        element.setAttribute(URL_SPLITTING_ATTRIBUTE, Boolean.toString(urlSplitting));
        element.setAttribute(FULL_QUERY_ATTRIBUTE, Boolean.toString(fullQuery));
    }

    /**
     * Compares the two flags and retainedParameters, the latter by value and with null allowed.
     */
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RequestResolverProbe probe = (RequestResolverProbe)o;

        if (urlSplitting != probe.urlSplitting) return false;
        if (fullQuery != probe.fullQuery) return false;
        if (retainedParameters != null ? !retainedParameters.equals(probe.retainedParameters) : probe.retainedParameters != null) {
            return false;
        }
        return true;
    }

    /**
     * Built only from retainedParameters and urlSplitting, both of which equals also compares. For
     * the empty string and true it is 31*0+1 = 1.
     */
    public int hashCode() {
        int result = retainedParameters != null ? retainedParameters.hashCode() : 0;
        result = 31 * result + (urlSplitting ? 1 : 0);
        return result;
    }

    public boolean isUrlSplitting() {
        return urlSplitting;
    }

    public void setUrlSplitting(boolean urlSplitting) {
        this.urlSplitting = urlSplitting;
    }

    public String[] getProbeNames() {
        return new String[] { REQUEST_RESOLVER_NAME };
    }

    /**
     * The same two String arguments are declared whatever probe name is passed.
     */
    public Class[] getArgumentTypes(String s) {
        return new Class[]{String.class, String.class};
    }

    public String[] getArgumentNames(String s) {
        return new String[]{"uri", "queryString"};
    }

    public Class getTargetClass(String s) {
        return String.class;
    }

    /**
     * The resolver script runs only in RESOLUTION_REQUEST mode, and any other name is left to the
     * base class.
     */
    public boolean isInstrumented(String s) {
        if (REQUEST_RESOLVER_NAME.equals(s)) {
            return resolutionMode == RESOLUTION_REQUEST;
        }
        return super.isInstrumented(s);
    }
}
