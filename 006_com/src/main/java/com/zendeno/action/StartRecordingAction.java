/*
 * Extends the per-category settings of FlagSetConfig for startRecording with a second set, flags,
 * saved as a resetData attribute beside each category. Only categories whose isDefaultEnabled is
 * true may carry a flag, and the accessors throw for any other. Setting a flag notifies only when
 * the set actually changes.
 */
package com.zendeno.action;

import com.zendeno.trigger.ActionFactory;

import java.util.EnumSet;

import org.jdom2.Element;

public class StartRecordingAction extends FlagSetConfig {
    public static final ActionFactory DESCRIPTOR = new StartRecordingDescriptor();
    
    private EnumSet flags;
    
    public StartRecordingAction() {
        super("startRecording");
        flags = EnumSet.noneOf(DataCategory.class);
    }
    
    public StartRecordingAction(EnumSet categories, EnumSet flags) {
        super("startRecording", categories);
        // A null flag set becomes an empty one, so later contains, add and remove calls need no
        // null check.
        this.flags = flags == null ? EnumSet.noneOf(DataCategory.class) : flags;
    }

    public StartRecordingAction(DataCategory category, boolean flagSet) {
        super("startRecording", EnumSet.of(category));
        // With flagSet true, the category is both selected and flagged; otherwise it is only
        // selected.
        this.flags = flagSet ? EnumSet.of(category) : EnumSet.noneOf(DataCategory.class);
    }
    
    public boolean isFlagSet(DataCategory category) {
        if (!category.isDefaultEnabled())
            throw new IllegalArgumentException(category.toString());
        
        return flags.contains(category);
    }
    
    public void setFlag(DataCategory category, boolean enabled) {
        if (!category.isDefaultEnabled())
            throw new IllegalArgumentException(category.toString());
        // add and remove report whether the set changed. Setting a flag that is already set, or
        // clearing one that is already clear, therefore fires no notification.
        boolean changed = enabled ? flags.add(category) : flags.remove(category);
        if (changed)
            notifyBooleanChange("resetData", !enabled, enabled);
    }
    
    @Override
    protected void loadCategory(Element element, DataCategory category) {
        super.loadCategory(element, category);
        // This only ever adds: a flag already in the set stays set even when the element reads
        // false.
        if (category.isDefaultEnabled() && readBoolean(element, "resetData", false))
            flags.add(category);
    }

    @Override
    protected void saveCategory(Element element, DataCategory category) {
        super.saveCategory(element, category);
        if (category.isDefaultEnabled())
            writeBoolean(element, "resetData", flags.contains(category));
    }
}
