package com.zendeno.agent.probe.remote;

import com.zendeno.agent.probe.ProbeConfiguration;
import com.zendeno.agent.triggers.nanoxml.XMLElement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Settings of the tracking probe: the tracked categories, each an id child with a value
 * attribute, and whether nodes are collapsed and stacks recorded.
 */
public class TrackingConfiguration extends ProbeConfiguration {
    private static final String ID_KEY = "id";
    private static final String VALUE_KEY = "value";
    private static final String COLLAPSE_KEY = "collapse";
    private static final String RECORD_STACKS_KEY = "recordStacks";

    private List<Integer> categories = new ArrayList<Integer>();
    private boolean collapse = false;
    private boolean recordStacks = false;

    public List<Integer> getCategories() {
        return categories;
    }

    public boolean isCollapse() {
        return collapse;
    }

    public boolean isRecordStacks() {
        return recordStacks;
    }

    /**
     * Entries whose value is missing or not an integer are skipped.
     */
    @Override
    public void readXml(XMLElement xml) throws IOException {
        super.readXml(xml);
        collapse = xml.getBooleanAttribute(COLLAPSE_KEY, collapse);
        recordStacks = xml.getBooleanAttribute(RECORD_STACKS_KEY, recordStacks);
        List<Integer> ids = new ArrayList<Integer>();
        Vector children = xml.getChildren();
        for (int i = 0; i < children.size(); i++) {
            XMLElement child = (XMLElement) children.get(i);
            if (ID_KEY.equals(child.getName())) {
                try {
                    ids.add(Integer.parseInt(child.getStringAttribute(VALUE_KEY, "")));
                } catch (NumberFormatException e) {
                    // skipped
                }
            }
        }
        categories = ids;
    }
}
