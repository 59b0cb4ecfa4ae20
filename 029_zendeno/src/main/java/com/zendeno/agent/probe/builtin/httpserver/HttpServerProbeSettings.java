package com.zendeno.agent.probe.builtin.httpserver;

import com.zendeno.agent.probe.ProbeConfiguration;
import com.zendeno.agent.triggers.nanoxml.XMLElement;

import java.io.IOException;

/**
 * Settings of the HTTP server probe: URL splitting of the call tree and its type, and full URLs
 * with query for the events. Each script splitting type has its own set of scripts.
 */
public class HttpServerProbeSettings extends ProbeConfiguration {
    private static final String URL_SPLITTING_ATTRIBUTE = "urlSplitting";
    private static final String FULL_QUERY_ATTRIBUTE = "fullQuery";
    private static final String SPLITTING_TYPE_ATTRIBUTE = "splittingType";
    private static final boolean DEFAULT_URL_SPLITTING = true;
    private static final boolean DEFAULT_FULL_QUERY = false;
    private static final UrlSplittingType DEFAULT_SPLITTING_TYPE = UrlSplittingType.PATH;

    private boolean urlSplitting = DEFAULT_URL_SPLITTING;
    private boolean fullQuery = DEFAULT_FULL_QUERY;
    private UrlSplittingType splittingType = DEFAULT_SPLITTING_TYPE;

    /**
     * @return the key of the script set of a script splitting type, e.g. "scriptServletScripts"
     */
    public static String getScriptKey(UrlSplittingType type) {
        return type.getLabel() + "Scripts";
    }

    public boolean isUrlSplitting() {
        return urlSplitting;
    }

    public void setUrlSplitting(boolean urlSplitting) {
        this.urlSplitting = urlSplitting;
    }

    public boolean isFullQuery() {
        return fullQuery;
    }

    public void setFullQuery(boolean fullQuery) {
        this.fullQuery = fullQuery;
    }

    public UrlSplittingType getSplittingType() {
        return splittingType;
    }

    public void setSplittingType(UrlSplittingType splittingType) {
        this.splittingType = splittingType == null ? DEFAULT_SPLITTING_TYPE : splittingType;
    }

    @Override
    public void readXml(XMLElement element) throws IOException {
        super.readXml(element);
        urlSplitting = element.getBooleanAttribute(URL_SPLITTING_ATTRIBUTE, urlSplitting);
        fullQuery = element.getBooleanAttribute(FULL_QUERY_ATTRIBUTE, fullQuery);
        splittingType = UrlSplittingType.fromLabel(element.getStringAttribute(SPLITTING_TYPE_ATTRIBUTE, ""), splittingType);
    }

    @Override
    public void readData(Object dataObject) {
        urlSplitting = readBoolean(dataObject, URL_SPLITTING_ATTRIBUTE, urlSplitting);
        fullQuery = readBoolean(dataObject, FULL_QUERY_ATTRIBUTE, fullQuery);
        splittingType = UrlSplittingType.fromLabel(readAttribute(dataObject, SPLITTING_TYPE_ATTRIBUTE, ""), splittingType);
    }

    @Override
    public void writeData(Object dataHolder) {
        writeBoolean(dataHolder, URL_SPLITTING_ATTRIBUTE, urlSplitting, DEFAULT_URL_SPLITTING);
        writeBoolean(dataHolder, FULL_QUERY_ATTRIBUTE, fullQuery, DEFAULT_FULL_QUERY);
        writeAttribute(dataHolder, SPLITTING_TYPE_ATTRIBUTE, splittingType.getLabel(), DEFAULT_SPLITTING_TYPE.getLabel());
    }

    @Override
    public boolean isScriptActive(String key) {
        return urlSplitting && getScriptKey(splittingType).equals(key) && splittingType != UrlSplittingType.PATH;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        HttpServerProbeSettings that = (HttpServerProbeSettings) o;
        return urlSplitting == that.urlSplitting && fullQuery == that.fullQuery && splittingType == that.splittingType;
    }

    @Override
    public int hashCode() {
        return 31 * splittingType.hashCode() + (urlSplitting ? 2 : 0) + (fullQuery ? 1 : 0);
    }
}
