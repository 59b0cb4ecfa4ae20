/*
 * Helpers for keeping chart item names unique within a NameScope. NO_CONFLICT_CHECKER treats every
 * name as free and keeps it unchanged. updateName renames an item whose preferred name is taken
 * and brings the preferred name back once it is free again.
 */
package com.zendeno.frontend.telemetry3;

import com.zendeno.settings.telemetry.ChartItem;

public class TelemetryStore
{
    /**
     * Shared scope that never reports a clash and returns each name unchanged, for callers that
     * need no duplicate check.
     */
    public static final NameScope NO_CONFLICT_CHECKER = new NameScope()
    {
        @Override
        public boolean isNameTaken(String name)
        {
            return false;
        }

        @Override
        public String makeUniqueName(String name)
        {
            return name;
        }
    };

    /**
     * The private constructor keeps the class to static use only.
     */
    private TelemetryStore()
    {
    }

    public static boolean updateName(ChartItem item, NameScope nameScope)
    {
        String originalName = item.getOriginalName();
        // The preferred name is the saved original name when there is one, and the current name
        // otherwise.
        String newName = originalName;
        if (newName == null)
        {
            newName = item.getName();
        }

        if (nameScope.isNameTaken(newName))
        {
            // The preferred name is saved only the first time, so later renames still go back to
            // the name first chosen.
            if (originalName == null)
            {
                item.setOriginalName(newName);
            }
            newName = nameScope.makeUniqueName(newName);
            // setNameOnly changes the shown name and leaves the saved original in place. For
            // example, Heap clashes, Heap is saved as the original, and the name becomes whatever
            // makeUniqueName returns.
            item.setNameOnly(newName);
            return true;
        }
        else if (!item.getName().equals(newName))
        {
            // The preferred name is free again and differs from the current one, so it is
            // restored; for example, the item goes back to Heap once that name is free.
            item.setName(newName);
            return true;
        }

        // False means the name was already right and the item was not changed.
        return false;
    }
}
