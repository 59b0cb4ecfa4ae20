/*
 * Extends the recording action with a second set of categories that have resetData set. Only
 * categories whose supportsResetData is true may be queried or changed, and any other category
 * throws. The reset flag is read and written on each category element next to the inherited
 * enabled attribute. DESCRIPTOR binds the name startRecording to this class.
 */
package com.zendeno.agent.actions;

import java.util.EnumSet;
import java.util.Set;

import org.jdom2.Element;

import com.zendeno.config.agent.ActionDescriptor;
import com.zendeno.config.agent.Action;

public class StartRecordingAction extends RecordingAction {
    public static final ActionDescriptor DESCRIPTOR = new ActionDescriptor() {
        @Override
        public String getName() {
            return "startRecording";
        }

        @Override
        public Class<? extends Action> getActionClass() {
            return StartRecordingAction.class;
        }
    };

    private Set<RecordingCategory> resetDataCategories;

    public StartRecordingAction() {
        super("startRecording");
        resetDataCategories = EnumSet.noneOf(RecordingCategory.class);
    }

    public StartRecordingAction(Set<RecordingCategory> categories, Set<RecordingCategory> resetDataCategories) {
        super("startRecording", categories);
        this.resetDataCategories = resetDataCategories == null ? EnumSet.noneOf(RecordingCategory.class) : resetDataCategories;
    }

    /**
     * Enables only the given category, and with resetData true also marks it for reset. EnumSet.of
     * rejects a null category.
     */
    public StartRecordingAction(RecordingCategory category, boolean resetData) {
        super("startRecording", EnumSet.of(category));
        resetDataCategories = resetData ? EnumSet.of(category) : EnumSet.noneOf(RecordingCategory.class);
    }

    /**
     * Throws IllegalArgumentException, naming the category, when it does not support reset data.
     */
    public boolean isResetData(RecordingCategory category) {
        if (!category.supportsResetData()) {
            throw new IllegalArgumentException(category.toString());
        }
        return resetDataCategories.contains(category);
    }

    public void setResetData(RecordingCategory category, boolean resetData) {
        if (!category.supportsResetData()) {
            throw new IllegalArgumentException(category.toString());
        }
        boolean changed;
        if (resetData) {
            changed = resetDataCategories.add(category);
        }
        else {
            changed = resetDataCategories.remove(category);
        }
        // Fires resetData only when the set actually changed.
        if (changed) {
            firePropertyChange("resetData", null, null);
        }
    }

    @Override
    protected void loadCategory(Element element, RecordingCategory category) {
        super.loadCategory(element, category);

        // The superclass reads enabled first. resetData is then honored only for supporting
        // categories and only ever adds, so a flag that was already true is not cleared.
        if (category.supportsResetData() && readAttribute(element, "resetData", false)) {
            resetDataCategories.add(category);
        }
    }

    @Override
    protected void saveCategory(Element element, RecordingCategory category) {
        super.saveCategory(element, category);

        // Mirrors loadCategory, so unsupported categories get no resetData attribute. A supported
        // category that is enabled and marked for reset ends up with both attributes.
        if (category.supportsResetData()) {
            writeAttribute(element, "resetData", resetDataCategories.contains(category), false);
        }
    }
}
