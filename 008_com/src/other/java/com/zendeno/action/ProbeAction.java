/*
 * Abstract named action that owns a TrackingInfo and persists its object type, value type and
 * descriptions. The two types are written as int attributes through TrackingInfo's conversion
 * helpers. Each description becomes its own description child element, and readXml rebuilds the
 * array from those children in document order.
 */
package com.zendeno.action;

import com.zendeno.agent.probe.structures.TrackingInfo;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

public abstract class ProbeAction extends NamedAction {
    private TrackingInfo trackingInfo;

    protected ProbeAction(String type) {
        // Uses an empty name and a fresh TrackingInfo, so readXml has an object to update.
        this(type, "", new TrackingInfo());
    }

    protected ProbeAction(String type, String name, TrackingInfo trackingInfo) {
        super(type, name);
        this.trackingInfo = trackingInfo;
    }

    public TrackingInfo getTrackingInfo() {
        return trackingInfo;
    }

    public void setTrackingInfo(TrackingInfo trackingInfo) {
        this.trackingInfo = trackingInfo;
    }

    @Override
    public void readXml(Element element) {
        super.readXml(element);
        // The current type, turned into its int code, is the default when the attribute is
        // missing.
        trackingInfo.setObjectType(TrackingInfo.getObjectTypeFromIntValue(readInt(element, "objectType", TrackingInfo.getObjectTypeIntValue(trackingInfo.getObjectType()))));
        trackingInfo.setValueType(TrackingInfo.getValueTypeFromIntValue(readInt(element, "valueType", TrackingInfo.getValueTypeIntValue(trackingInfo.getValueType()))));
        List<String> descriptions = new ArrayList<String>();
        // JDOM returns a raw list, so it is cast here. A child without a value attribute adds an
        // empty string.
        for (Element e : (List<Element>)element.getChildren("description"))
            descriptions.add(readString(e, "value", ""));
        // With no description children this is an empty array, not null.
        trackingInfo.setDescriptions(descriptions.toArray(new String[descriptions.size()]));
    }

    @Override
    public void writeXml(Element element) {
        super.writeXml(element);
        element.setAttribute("objectType", String.valueOf(TrackingInfo.getObjectTypeIntValue(trackingInfo.getObjectType())));
        element.setAttribute("valueType", String.valueOf(TrackingInfo.getValueTypeIntValue(trackingInfo.getValueType())));
        // A null description array writes no children.
        if (trackingInfo.getDescriptions() != null)
            for (int i = 0; i < trackingInfo.getDescriptions().length; ++i) {
                Element e = new Element("description");
                e.setAttribute("value", trackingInfo.getDescriptions()[i]);
                element.addContent(e);
            }
    }
}
