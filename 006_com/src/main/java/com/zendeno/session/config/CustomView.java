package com.zendeno.session.config;

import com.zendeno.chart.options.ObjectSource;
import com.zendeno.core.comm.command.LivenessMode;
import com.zendeno.session.view.GraphView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom2.Element;

/**
 * Settings of the class tracker view: the tracked classes and packages, the objects they are
 * counted in and, for recorded objects, their liveness.
 */
public class CustomView extends GraphView {
    private static final String KEY = "classTracker";
    private static final String OBJECT_SOURCE_KEY = "objectSource";
    private static final String LIVENESS_MODE_KEY = "livenessMode";
    private static final String ITEMS_KEY = "items";

    private List<TrackedItem> items = new ArrayList<TrackedItem>();
    private ObjectSource objectSource = ObjectSource.ALL_OBJECTS;
    private LivenessMode livenessMode = LivenessMode.LIVE;

    public CustomView() {
        super(KEY);
    }

    /**
     * The live list: callers add and remove entries on it directly.
     */
    public List<TrackedItem> getItems() {
        return items;
    }

    public void setItems(List items) {
        this.items = new ArrayList<TrackedItem>(items);
    }

    public ObjectSource getObjectSource() {
        return objectSource;
    }

    public void setObjectSource(ObjectSource objectSource) {
        this.objectSource = objectSource;
    }

    public LivenessMode getLivenessMode() {
        return livenessMode;
    }

    public void setLivenessMode(LivenessMode livenessMode) {
        this.livenessMode = livenessMode;
    }

    @Override
    public void writeSettings(Element element) {
        super.writeSettings(element);
        writeEnum(element, OBJECT_SOURCE_KEY, objectSource);
        writeString(element, LIVENESS_MODE_KEY, livenessMode.name());
        if (!items.isEmpty()) {
            Element itemsElement = new Element(ITEMS_KEY);
            for (Iterator<TrackedItem> it = items.iterator(); it.hasNext();) {
                it.next().writeTo(itemsElement);
            }
            element.addContent(itemsElement);
        }
    }

    /**
     * Reading replaces the entries; unknown child elements are skipped.
     */
    @Override
    public void readSettings(Element element) {
        super.readSettings(element);
        objectSource = (ObjectSource) readEnum(element, OBJECT_SOURCE_KEY, objectSource);
        String mode = readStringAttribute(element, LIVENESS_MODE_KEY, null);
        if (mode != null) {
            try {
                livenessMode = LivenessMode.valueOf(mode);
            } catch (IllegalArgumentException e) {
                // keeps the current mode
            }
        }
        items.clear();
        Element itemsElement = element.getChild(ITEMS_KEY);
        if (itemsElement == null) {
            return;
        }
        for (Object child : itemsElement.getChildren()) {
            Element itemElement = (Element) child;
            TrackedItem item;
            if (ClassItem.ELEMENT_NAME.equals(itemElement.getName())) {
                item = new ClassItem();
            } else if (PackageItem.ELEMENT_NAME.equals(itemElement.getName())) {
                item = new PackageItem();
            } else {
                continue;
            }
            item.readFrom(itemElement);
            items.add(item);
        }
    }
}
