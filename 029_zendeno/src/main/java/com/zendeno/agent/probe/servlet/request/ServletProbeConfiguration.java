package com.zendeno.agent.probe.servlet.request;

import com.zendeno.agent.probe.ProbeConfiguration;
import com.zendeno.agent.probe.servlet.SplitResolution;
import com.zendeno.agent.triggers.nanoxml.XMLElement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Settings of the servlet probe: whether requests are split by URL, how the split names are
 * resolved, whether the query is part of the name, and the compiled resolver scripts.
 */
public class ServletProbeConfiguration extends ProbeConfiguration {
    private static final String URL_SPLITTING_KEY = "urlSplitting";
    private static final String RESOLUTION_KEY = "resolution";
    private static final String FULL_QUERY_KEY = "fullQuery";
    private static final String REQUEST_RESOLVER = "requestResolver";

    private boolean enabled = true;
    private SplitResolution scriptMode = SplitResolution.PATH;
    private boolean includeQuery = false;
    private String[] scriptNames = new String[0];

    public boolean isEnabled() {
        return enabled;
    }

    public SplitResolution getScriptMode() {
        return scriptMode;
    }

    public boolean isIncludeQuery() {
        return includeQuery;
    }

    public String[] getScriptNames() {
        return scriptNames;
    }

    /**
     * The resolution attribute takes the key or the number of a split resolution; the resolver
     * scripts are the enabled requestResolver children that carry a compiled class name.
     */
    @Override
    public void readXml(XMLElement xml) throws IOException {
        super.readXml(xml);
        enabled = xml.getBooleanAttribute(URL_SPLITTING_KEY, enabled);
        scriptMode = SplitResolution.fromKey(xml.getStringAttribute(RESOLUTION_KEY, ""), scriptMode);
        includeQuery = xml.getBooleanAttribute(FULL_QUERY_KEY, includeQuery);
        List<String> names = new ArrayList<String>();
        Vector children = xml.getChildren();
        for (int i = 0; i < children.size(); i++) {
            XMLElement child = (XMLElement) children.get(i);
            if (REQUEST_RESOLVER.equals(child.getName()) && child.getBooleanAttribute("enabled", true)) {
                String name = child.getStringAttribute("compiledClassName", "");
                if (name.length() > 0) {
                    names.add(name);
                }
            }
        }
        scriptNames = names.toArray(new String[names.size()]);
    }
}
