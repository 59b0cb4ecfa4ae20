/*
 * Base for tracking actions. It fills a TrackingInfo from config: a name that defaults to empty,
 * the object and value types, and the descriptions.
 */
package com.zendeno.agent.triggers.actions;

import com.zendeno.agent.probe.structures.TrackingInfo;
import com.zendeno.agent.triggers.TriggerConfig.ConfigElement;
import com.zendeno.agent.util.ConfigUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public abstract class TrackedTrigger extends Action {
    protected String name;
    protected TrackingInfo trackingInfo = new TrackingInfo();

    public TrackedTrigger(ConfigElement config) {
        name = config.getString(ConfigUtil.NAME, "");
        // The default passed to getInt is the fresh TrackingInfo's own type as an int. A missing
        // attribute therefore converts back to that same type and keeps the default.
        trackingInfo.setObjectType(TrackingInfo.getObjectTypeFromIntValue(config.getInt(ConfigUtil.OBJECT_TYPE, TrackingInfo.getObjectTypeIntValue(trackingInfo.getObjectType()))));
        trackingInfo.setValueType(TrackingInfo.getValueTypeFromIntValue(config.getInt(ConfigUtil.VALUE_TYPE, TrackingInfo.getValueTypeIntValue(trackingInfo.getValueType()))));
        List descriptionList = new ArrayList();
        Vector<ConfigElement> elements = (Vector<ConfigElement>) config.getElements();
        // Every child named description adds its value attribute, or an empty string if absent, in
        // document order. Two such children give a two-element array; none gives an empty one.
        for (ConfigElement element: elements) {
            String elementName = element.getName();
            if (elementName.equals(ConfigUtil.DESCRIPTION)) {
                descriptionList.add(element.getString(ConfigUtil.VALUE, ""));
            }
        }
        trackingInfo.setDescriptions((String[])descriptionList.toArray(new String[descriptionList.size()]));
    }
}
