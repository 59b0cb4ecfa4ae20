/*
 * Named action that carries a TrackingInfo and keeps its object type, value type and descriptions
 * in XML: the two types as integer attributes, and each description as a "description" child
 * element with a "value" attribute. load writes into the existing TrackingInfo instead of
 * replacing it.
 */
package com.zendeno.trigger.action;

import com.zendeno.agent.probe.structures.TrackingInfo;

import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;

public abstract class ObjectTrackingAction extends NamedAction {

    private TrackingInfo trackingInfo;

    protected ObjectTrackingAction(String key) {
        // The no-argument path supplies an empty name and a new TrackingInfo, so trackingInfo is
        // set before load runs.
        this(key, "", new TrackingInfo());
    }

    protected ObjectTrackingAction(String key, String name, TrackingInfo trackingInfo) {
        super(key, name);
        // The instance is kept as given, so one shared with the caller is changed in place by
        // load.
        this.trackingInfo = trackingInfo;
    }

    public TrackingInfo getTrackingInfo() {
        return trackingInfo;
    }

    public void setTrackingInfo(TrackingInfo trackingInfo) {
        firePropertyChange("objectType", this.trackingInfo, trackingInfo);
        this.trackingInfo = trackingInfo;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void load(Element element) {
        super.load(element);
        trackingInfo.setObjectType(TrackingInfo.getObjectTypeFromIntValue(loadInt(element, "objectType", TrackingInfo.getObjectTypeIntValue(trackingInfo.getObjectType()))));
        trackingInfo.setValueType(TrackingInfo.getValueTypeFromIntValue(loadInt(element, "valueType", TrackingInfo.getValueTypeIntValue(trackingInfo.getValueType()))));
        // Descriptions are rebuilt from the child elements in document order; with none present
        // the array becomes empty, and a child without "value" contributes "".
        List<String> descriptions = new ArrayList<String>();
        for (Element desc : (List<Element>) element.getChildren("description"))
            descriptions.add(loadString(desc, "value", ""));
        trackingInfo.setDescriptions(descriptions.toArray(new String[0]));
    }

    @Override
    public void save(Element element) {
        super.save(element);
        element.setAttribute("objectType", String.valueOf(TrackingInfo.getObjectTypeIntValue(trackingInfo.getObjectType())));
        element.setAttribute("valueType", String.valueOf(TrackingInfo.getValueTypeIntValue(trackingInfo.getValueType())));
        // A null descriptions array writes no children.
        if (trackingInfo.getDescriptions() != null) {
            for (int i = 0; i < trackingInfo.getDescriptions().length; i++) {
                Element desc = new Element("description");
                desc.setAttribute("value", trackingInfo.getDescriptions()[i]);
                element.addContent(desc);
            }
        }
    }
}
