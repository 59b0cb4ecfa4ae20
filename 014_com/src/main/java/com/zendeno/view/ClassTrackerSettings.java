/*
 * Stores class-tracker chart options under the classTracker element that ChartSettings creates.
 * They are an object-source choice, a liveness choice and an ordered list of class or package
 * selections. Selections are polymorphic: each subtype supplies its XML tag and display label, and
 * readExtra rebuilds the list by mapping tag names back to subtypes. Reading and writing go
 * through the extra hooks, so they run after the inherited chart values.
 */
package com.zendeno.view;

import com.welneria.framework.util.PersistentEnum;
import com.zendeno.core.recording.ObjectScope;
import com.zendeno.settings.PathListSupport;
import com.zendeno.view.config.option.ObjectSource;

import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;

public class ClassTrackerSettings extends ChartSettings {

    private static final String TRACKER_TAG = "classTracker";

    /**
     * Equality and hash code depend on the concrete class and the name. A class selection and a
     * package selection with the same name differ, while two class selections with the same name
     * are equal. The name must stay non-null because both methods dereference it.
     */
    public static abstract class Selection extends PathListSupport {
        private String name = "";

        protected Selection() {}

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        abstract protected String getXmlTag();

        @Override
        public void readSettings(Element element) {
            // Reads the name from the element it is given, which must be the selection's own
            // element, whereas writeSettings takes the parent and creates that element itself.
            name = readString(element, "name", name);
        }

        @Override
        public void writeSettings(Element element) {
            Element child = new Element(getXmlTag());
            writeValue(child, "name", name);
            element.addContent(child);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Selection selection = (Selection) o;

            if (!name.equals(selection.name)) return false;

            return true;
        }

        @Override
        public int hashCode() {
            return name.hashCode();
        }

        public String getDisplayName() {
            // For example, a ClassSelection named a.B shows as Class a.B.
            return getTypeLabel() + " " + name;
        }

        abstract protected String getTypeLabel();
    }

    private static final String SELECTIONS_TAG = "selections";
    private static final String CLASS_SELECTION_TAG = "classSelection";
    private static final String PACKAGE_SELECTION_TAG = "packageSelection";
    private static final String NAME_TAG = "name";

    public static class ClassSelection extends Selection {

        @Override
        protected String getXmlTag() {
            return CLASS_SELECTION_TAG;
        }

        @Override
        protected String getTypeLabel() {
            return "Class";
        }

    }

    public static class PackageSelection extends Selection {

        @Override
        protected String getXmlTag() {
            return PACKAGE_SELECTION_TAG;
        }

        @Override
        protected String getTypeLabel() {
            return "Package";
        }

    }

    private List<Selection> selections = new ArrayList<>();
    private static final String OBJECT_SCOPE_TAG = "objectScopeSelection";
    private ObjectSource objectScope = ObjectSource.ALL_OBJECTS;
    private static final String LIVENESS_TYPE_TAG = "livenessTypeSelection";
    private ObjectScope livenessType = ObjectScope.LIVE;

    public ClassTrackerSettings() {
        super(TRACKER_TAG);
    }

    public List<Selection> getSelections() {
        return selections;
    }

    public void setSelections(List<Selection> selections) {
        // Keeps the given list itself rather than a copy, so readExtra later clears and refills
        // the caller's list; an unmodifiable list would make that clear throw.
        this.selections = selections;
    }

    public ObjectSource getObjectScope() {
        return objectScope;
    }

    public void setObjectScope(ObjectSource objectScope) {
        this.objectScope = objectScope;
    }

    public ObjectScope getLivenessType() {
        return livenessType;
    }

    public void setLivenessType(ObjectScope livenessType) {
        this.livenessType = livenessType;
    }

    @Override
    protected void readExtra(Element element) {
        super.readExtra(element);

        objectScope = (ObjectSource) readEnum(element, OBJECT_SCOPE_TAG, (Enum) objectScope);
        // The liveness value is stored as its label and mapped back through fromKey, and a null
        // result from fromKey falls back to LIVE.
        livenessType = ObjectScope.fromKey(readString(element, LIVENESS_TYPE_TAG, livenessType.getLabel()));
        if (livenessType == null) {
            livenessType = ObjectScope.LIVE;
        }

        // Clearing happens before the lookup, so a stored element without selections leaves the
        // list empty rather than keeping earlier entries.
        selections.clear();
        Element selectionsElement = element.getChild(SELECTIONS_TAG);
        if (selectionsElement == null) {
            return;
        }

        List<Element> children = selectionsElement.getChildren();
        for (Element child : children) {
            Selection selection;
            if (child.getName().equals(CLASS_SELECTION_TAG)) {
                selection = new ClassSelection();
            } else if (child.getName().equals(PACKAGE_SELECTION_TAG)) {
                selection = new PackageSelection();
            } else {
                // Children with any other tag are skipped, duplicates are kept, and document order
                // becomes list order.
                continue;
            }

            selection.readSettings(child);
            selections.add(selection);
        }
    }

    @Override
    protected void writeExtra(Element element) {
        super.writeExtra(element);

        writeValue(element, OBJECT_SCOPE_TAG, (PersistentEnum) objectScope);
        writeValue(element, LIVENESS_TYPE_TAG, livenessType.getLabel());

        // The selections element is written even when the list is empty, so a later read sees an
        // empty list either way.
        Element selectionsElement = new Element(SELECTIONS_TAG);
        for (Selection selection : selections) {
            selection.writeSettings(selectionsElement);
        }
        element.addContent(selectionsElement);
    }

}
