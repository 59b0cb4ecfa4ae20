/*
 * Base for actions that fill a tracking record from their element: a name, an object type, a value
 * type and the description strings of child elements.
 */
package com.zendeno.agent.triggers.actions;

import com.zendeno.agent.probe.structures.TrackingInfo;
import com.zendeno.agent.triggers.nanoxml.XMLElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public abstract class ProbeTrackingAction extends TriggerAction {
    protected String name;
    protected TrackingInfo trackingInfo;

    public ProbeTrackingAction(final XMLElement action) {
        trackingInfo = new TrackingInfo();
        name = action.getStringAttribute("name", "");
        // A missing attribute defaults to the fresh record's own type in int form, so the type
        // stays unchanged.
        trackingInfo.setObjectType(TrackingInfo.getObjectTypeFromIntValue(action.getIntAttribute("objectType", TrackingInfo.getObjectTypeIntValue(trackingInfo.getObjectType()))));
        trackingInfo.setValueType(TrackingInfo.getValueTypeFromIntValue(action.getIntAttribute("valueType", TrackingInfo.getValueTypeIntValue(trackingInfo.getValueType()))));
        List<String> descriptionList = new ArrayList<String>();
        // Only children named description count; their value attributes keep document order, and a
        // missing value gives an empty string.
        for (XMLElement descriptionElement : (Vector<XMLElement>) action.getChildren()) {
            if (descriptionElement.getName().equals("description")) {
                descriptionList.add(descriptionElement.getStringAttribute("value", ""));
            }
        }
        trackingInfo.setDescriptions(descriptionList.toArray(new String[descriptionList.size()]));
    }
}
