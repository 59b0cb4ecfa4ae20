/*
 * Base for actions that carry a set of recording categories, each either enabled or not. The set
 * starts empty when none is given. readFromElement and writeToElement call loadCategory and
 * saveCategory once per category, in RecordingCategory declaration order, each time with a child
 * element named after that category. Subclasses override these two methods to add per-category
 * attributes.
 */
package com.zendeno.agent.actions;

import java.util.EnumSet;
import java.util.Set;

import org.jdom2.Element;

import com.zendeno.config.agent.Action;

public abstract class RecordingAction extends Action {
    private Set<RecordingCategory> categories;

    protected RecordingAction(String actionName) {
        this(actionName, null);
    }

    /**
     * The given set is kept by reference, not copied, so later changes through it show here. It
     * must allow add and remove for setCategoryEnabled to work.
     */
    protected RecordingAction(String actionName, Set<RecordingCategory> categories) {
        super(actionName);
        this.categories = categories == null ? EnumSet.noneOf(RecordingCategory.class) : categories;
    }

    public boolean isCategoryEnabled(RecordingCategory category) {
        return categories.contains(category);
    }

    /**
     * Fires the enabled change only when the set really changed, so enabling a category that is
     * already present does nothing.
     */
    public void setCategoryEnabled(RecordingCategory category, boolean enabled) {
        boolean changed;
        if (enabled) {
            changed = categories.add(category);
        }
        else {
            changed = categories.remove(category);
        }
        if (changed) {
            firePropertyChange("enabled", null, null);
        }
    }

    @Override
    public void readFromElement(Element element) {
        super.readFromElement(element);

        for (RecordingCategory recordingCategory : RecordingCategory.values()) {
            Element elementForCategory = element.getChild(recordingCategory.getElementName());
            if (elementForCategory != null) {
                loadCategory(elementForCategory, recordingCategory);
            }
        }
    }

    /**
     * This method only adds. A category already enabled stays enabled when its element has the
     * attribute false or lacks it.
     */
    protected void loadCategory(Element element, RecordingCategory category) {
        if (readAttribute(element, "enabled", false)) {
            categories.add(category);
        }
    }

    @Override
    public void writeToElement(Element element) {
        super.writeToElement(element);

        for (RecordingCategory recordingCategory : RecordingCategory.values()) {
            Element elementForCategory = new Element(recordingCategory.getElementName());
            saveCategory(elementForCategory, recordingCategory);
            // A category element is attached only when saveCategory left at least one attribute on
            // it.
            if (!elementForCategory.getAttributes().isEmpty()) {
                element.addContent(elementForCategory);
            }
        }
    }

    protected void saveCategory(Element element, RecordingCategory category) {
        writeAttribute(element, "enabled", categories.contains(category), false);
    }
}
