/*
 * Holds the class tracker settings: an object scope, a liveness mode and an ordered list of
 * selection rules that name classes or packages. It maps them to and from a "classTracker" XML
 * element. writeXml puts the scope and liveness as attributes and adds a "selections" child with
 * one element per rule. readXml finds the element either directly under the configuration or under
 * "viewSettings", then rebuilds the state, creating the rule subclass that matches each child
 * element's name. Each rule writes its own element name and a "name" attribute, and two rules are
 * equal when they have the same concrete class and the same name.
 */
package com.zendeno.config;

import com.zendeno.view.config.option.ObjectSource;
import com.zendeno.core.comm.command.LivenessMode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom2.Element;

public class ClassTrackerSettings extends PathListSettings {
    private static final String CLASS_TRACKER_KEY = "classTracker";
    private static final String SELECTIONS_KEY = "selections";
    private static final String CLASS_SELECTION_KEY = "classSelection";
    private static final String PACKAGE_SELECTION_KEY = "packageSelection";
    private static final String NAME_KEY = "name";
    private static final String OBJECT_SCOPE_KEY = "objectScopeSelection";
    private static final String LIVENESS_TYPE_KEY = "livenessTypeSelection";
    private static final ObjectSource DEFAULT_OBJECT_SCOPE;
    private static final LivenessMode DEFAULT_LIVENESS_TYPE;
    /**
     * getSelections hands out this live list and setSelections stores the given list itself, so a
     * list passed in is later cleared and refilled in place by readXml.
     */
    private List<ClassTrackerSettings.SelectionRule> selections = new ArrayList();
    private ObjectSource objectScope;
    private LivenessMode livenessType;

    static {
        // These defaults are used by the constructor and are also passed to putAttribute when
        // writing.
        DEFAULT_OBJECT_SCOPE = ObjectSource.ALL_OBJECTS;
        DEFAULT_LIVENESS_TYPE = LivenessMode.LIVE;
    }

    public ClassTrackerSettings() {
        this.objectScope = DEFAULT_OBJECT_SCOPE;
        this.livenessType = DEFAULT_LIVENESS_TYPE;
    }

    public List<ClassTrackerSettings.SelectionRule> getSelections() {
        return this.selections;
    }

    public void setSelections(List<ClassTrackerSettings.SelectionRule> selections) {
        this.selections = selections;
    }

    public ObjectSource getObjectScope() {
        return this.objectScope;
    }

    public void setObjectScope(ObjectSource objectScope) {
        this.objectScope = objectScope;
    }

    public LivenessMode getLivenessType() {
        return this.livenessType;
    }

    public void setLivenessType(LivenessMode livenessType) {
        this.livenessType = livenessType;
    }

    @Override
    public void writeXml(Element parentElem) {
        Element classTrackerElem = new Element("classTracker");
        this.putAttribute(classTrackerElem, "objectScopeSelection", this.objectScope, DEFAULT_OBJECT_SCOPE);
        this.putAttribute(classTrackerElem, "livenessTypeSelection", this.livenessType, DEFAULT_LIVENESS_TYPE);
        // With no rules, no "selections" child is written; reading such XML still leaves an empty
        // list, because readTrackerState clears the list first.
        if (!this.selections.isEmpty()) {
            Element selectionsElem = new Element("selections");
            Iterator selectionIterator = this.selections.iterator();

            while(selectionIterator.hasNext()) {
                ClassTrackerSettings.SelectionRule selectionRule = (ClassTrackerSettings.SelectionRule)selectionIterator.next();
                selectionRule.writeXml(selectionsElem);
            }

            classTrackerElem.addContent(selectionsElem);
        }

        super.addChild(classTrackerElem, parentElem);
    }

    @Override
    public void readXml(Element configElem) {
        // The superclass reads from the same configuration element before the tracker element is
        // looked up.
        super.readXml(configElem);
        Element classTrackerElem = configElem.getChild("classTracker");
        if (classTrackerElem == null) {
            // Older configurations keep the class tracker below the view settings
            Element viewSettingsElem = configElem.getChild("viewSettings");
            if (viewSettingsElem == null) {
                // When the element is found in neither place, every field, including the
                // selections, keeps its current value.
                return;
            }

            classTrackerElem = viewSettingsElem.getChild("classTracker");
            if (classTrackerElem == null) {
                return;
            }
        }

        this.readTrackerState(classTrackerElem);
    }

    private void readTrackerState(Element classTrackerElem) {
        // The current values act as fallbacks, so a missing attribute leaves the scope or liveness
        // unchanged.
        this.objectScope = (ObjectSource)this.getEnumAttribute(classTrackerElem, "objectScopeSelection", this.objectScope);
        this.livenessType = (LivenessMode)this.getEnumAttribute(classTrackerElem, "livenessTypeSelection", this.livenessType);
        // The list is cleared before reading so that repeated reads do not accumulate rules; this
        // happens even when no "selections" child follows.
        this.selections.clear();
        Element selectionsElem = classTrackerElem.getChild("selections");
        if (selectionsElem == null) {
            return;
        }

        Iterator childIterator = selectionsElem.getChildren().iterator();

        while(childIterator.hasNext()) {
            Element selectionElem = (Element)childIterator.next();
            ClassTrackerSettings.SelectionRule selectionRule;
            // Each child's element name picks the rule class; any other name is skipped by the
            // continue rather than failing the whole read.
            switch(selectionElem.getName()) {
                case "classSelection":
                    selectionRule = new ClassTrackerSettings.ClassSelection();
                    break;
                case "packageSelection":
                    selectionRule = new ClassTrackerSettings.PackageSelection();
                    break;
                default:
                    continue;
            }

            // The new rule starts with an empty name, and that empty name stays if the element has
            // no "name" attribute.
            selectionRule.readXml(selectionElem);
            this.selections.add(selectionRule);
        }

    }

    public static class PackageSelection extends ClassTrackerSettings.SelectionRule {
        public PackageSelection() {
        }

        @Override
        protected String getXmlElementName() {
            return "packageSelection";
        }

        @Override
        protected String getTypeLabel() {
            return "Package";
        }
    }

    public static class ClassSelection extends ClassTrackerSettings.SelectionRule {
        public ClassSelection() {
        }

        @Override
        protected String getXmlElementName() {
            return "classSelection";
        }

        @Override
        protected String getTypeLabel() {
            return "Class";
        }
    }

    /**
     * Subclasses supply only the XML element name and the type label; the name handling, XML
     * mapping and equality live here.
     */
    public abstract static class SelectionRule extends PathListSettings {
        private String selectionName = "";

        protected SelectionRule() {
        }

        public String getSelectionName() {
            return this.selectionName;
        }

        public void setSelectionName(String selectionName) {
            this.selectionName = selectionName;
        }

        protected abstract String getXmlElementName();

        @Override
        public void readXml(Element configElem) {
            // Only the name attribute is read; the superclass readXml is not called, so nothing
            // else of PathListSettings is restored for a rule.
            this.selectionName = this.getStringAttribute(configElem, "name", this.selectionName);
        }

        @Override
        public void writeXml(Element parentElem) {
            // The rule's element goes straight into the given parent, which readTrackerState
            // expects to be the "selections" element.
            Element elem = new Element(this.getXmlElementName());
            this.putAttribute(elem, "name", this.selectionName);
            parentElem.addContent(elem);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            } else if (o != null && this.getClass() == o.getClass()) {
                ClassTrackerSettings.SelectionRule selection = (ClassTrackerSettings.SelectionRule)o;
                return this.selectionName.equals(selection.selectionName);
            } else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            return this.selectionName.hashCode();
        }

        public String getDisplayLabel() {
            // For example, a package rule named "com.example" gives "Package com.example".
            return this.getTypeLabel() + " " + this.selectionName;
        }

        protected abstract String getTypeLabel();
    }
}
