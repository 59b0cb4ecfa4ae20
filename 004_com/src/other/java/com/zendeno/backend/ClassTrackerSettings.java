/*
 * Stores class tracker choices, an object scope, a liveness type and an ordered list of class or
 * package selections, and maps them to and from a classTracker XML element. writeXml builds that
 * element with the two enums and, only when there are selections, a selections child; readXml
 * finds it directly under the parent or under viewSettings and hands it to loadSelections.
 * Selections are polymorphic: each subclass names its own element tag and label, while the shared
 * base stores one string value under a name tag.
 */
package com.zendeno.backend;

import com.zendeno.backend.views.heap.ObjectScope;
import com.zendeno.core.config.heap.LivenessType;

import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;

public class ClassTrackerSettings extends ConfigItem {
    private final static String CLASS_TRACKER_TAG = "classTracker";
    private final static String SELECTIONS_TAG = "selections";
    private final static String CLASS_SELECTION_TAG = "classSelection";
    private final static String PACKAGE_SELECTION_TAG = "packageSelection";
    private final static String NAME_TAG = "name";

    private final static String OBJECT_SCOPE_TAG = "objectScopeSelection";
    private final static String LIVENESS_TAG = "livenessTypeSelection";

    /**
     * Defaults used both as initial field values and as the default passed to writeEnum.
     */
    private final static ObjectScope DEFAULT_OBJECT_SCOPE = ObjectScope.ALL_OBJECTS;
    private final static LivenessType DEFAULT_LIVENESS = LivenessType.LIVE;

    private List<Selection> selections = new ArrayList<>();

    private ObjectScope objectScope = DEFAULT_OBJECT_SCOPE;
    private LivenessType livenessType = DEFAULT_LIVENESS;

    public List<Selection> getSelections() {
        return selections;
    }

    public void setSelections(List<Selection> selections) {
        this.selections = selections;
    }

    public ObjectScope getObjectScope() {
        return objectScope;
    }

    public void setObjectScope(ObjectScope objectScope) {
        this.objectScope = objectScope;
    }

    public LivenessType getLivenessType() {
        return livenessType;
    }

    public void setLivenessType(LivenessType livenessType) {
        this.livenessType = livenessType;
    }

    @Override
    public void writeXml(Element parent) {
        Element trackerElement = new Element(CLASS_TRACKER_TAG);
        writeEnum(trackerElement, OBJECT_SCOPE_TAG, objectScope, DEFAULT_OBJECT_SCOPE);
        writeEnum(trackerElement, LIVENESS_TAG, livenessType, DEFAULT_LIVENESS);
        // An empty list writes no selections element; on reading, a missing element leaves the
        // list empty after loadSelections clears it.
        if (!selections.isEmpty()) {
            Element selectionsElement = new Element(SELECTIONS_TAG);
            for (Selection selection : selections) {
                selection.writeXml(selectionsElement);
            }

            trackerElement.addContent(selectionsElement);
        }

        addChild(trackerElement, parent);
    }

    @Override
    public void readXml(Element parent) {
        super.readXml(parent);
        Element classTracker = parent.getChild(CLASS_TRACKER_TAG);
        // If neither location holds a classTracker element, this class's fields keep their current
        // values, including any selections already in the list.
        if (classTracker == null) {
            // fall back to a class tracker element nested in viewSettings
            Element viewSettings = parent.getChild("viewSettings");
            if (viewSettings == null) {
                return;
            } else {
                classTracker = viewSettings.getChild(CLASS_TRACKER_TAG);
                if (classTracker == null) {
                    return;
                }

                loadSelections(classTracker);
            }
        } else {
            loadSelections(classTracker);
        }
    }

    private void loadSelections(Element classTracker) {
        // The current field values act as defaults, so a missing enum element leaves that setting
        // unchanged.
        objectScope = (ObjectScope) readEnum(classTracker, OBJECT_SCOPE_TAG, objectScope);
        livenessType = (LivenessType) readEnum(classTracker, LIVENESS_TAG, livenessType);
        // Cleared before reading so selections from an earlier load or setter do not mix with the
        // stored ones.
        selections.clear();
        Element selectionsElement = classTracker.getChild(SELECTIONS_TAG);
        if (selectionsElement == null) {
            return;
        }

        for (Element child : selectionsElement.getChildren()) {
            Selection selection;
            switch (child.getName()) {
                case CLASS_SELECTION_TAG:
                    selection = new ClassSelection();
                    break;

                case PACKAGE_SELECTION_TAG:
                    selection = new PackageSelection();
                    break;

                // Unknown child element names are skipped rather than failing the load.
                default:
                    continue;
            }

            selection.readXml(child);
            selections.add(selection);
        }
    }

    /**
     * Base for one tracked name stored as a string value that starts empty; subclasses supply the
     * XML element tag and the display label.
     */
    abstract public static class Selection extends ConfigItem {
        private String value = "";

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        protected abstract String getElementName();

        @Override
        public void readXml(Element parent) {
            value = readString(parent, NAME_TAG, value);
        }

        @Override
        public void writeXml(Element parent) {
            Element selectionElement = new Element(getElementName());
            writeString(selectionElement, NAME_TAG, value);

            parent.addContent(selectionElement);
        }

        /**
         * Two selections are equal only if they are the same concrete class with equal values, so
         * a class selection and a package selection with the same name differ; hashCode uses the
         * value alone, which stays consistent with that.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            Selection selection = (Selection) o;

            if (!value.equals(selection.value)) {
                return false;
            }

            return true;
        }

        @Override
        public int hashCode() {
            return value.hashCode();
        }

        /**
         * Joins the subclass's localized label and the value with one space.
         */
        public String getDisplayText() {
            return getLabel() + " " + value;
        }

        protected abstract String getLabel();
    }

    public static class ClassSelection extends Selection {
        @Override
        protected String getElementName() {
            return CLASS_SELECTION_TAG;
        }

        @Override
        protected String getLabel() {
            return MessageBundle.getMessage("class.feed.label");
        }
    }

    public static class PackageSelection extends Selection {
        @Override
        protected String getElementName() {
            return PACKAGE_SELECTION_TAG;
        }

        @Override
        protected String getLabel() {
            return MessageBundle.getMessage("package.feed.label");
        }
    }
}
