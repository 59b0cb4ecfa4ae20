package com.zendeno.frontend.telemetry.view2;

import com.zendeno.settings.telemetry.ChartItem;

/**
 * Static helpers only; the private constructor prevents instances.
 */
public class TelemetryUpdater {

    /**
     * Registry that accepts every name unchanged, for callers that need no conflict check.
     */
    public static final TelemetryNameRegistry NO_CONFLICT_CHECK = new TelemetryNameRegistry() {
        @Override
        public boolean isNameTaken(String name) {
            return false;
        }

        @Override
        public String makeUniqueName(String baseName) {
            return baseName;
        }
    };

    private TelemetryUpdater() {
    }

    // Renames the item if its name collides with a registered one, otherwise restores its original name.
    public static boolean resolveName(ChartItem item, TelemetryNameRegistry nameRegistry) {
        String originalName = item.getOriginalName();
        // A stored original name takes precedence over the current name.
        String nameToCheck = originalName != null ? originalName : item.getName();
        if (nameRegistry.isNameTaken(nameToCheck)) {
            if (originalName == null) {
                // The original name is stored only when the item has none yet.
                item.setOriginalName(nameToCheck);
            }
            item.setNameOnly(nameRegistry.makeUniqueName(nameToCheck));
            return true;
        }
        if (!item.getName().equals(nameToCheck)) {
            item.setName(nameToCheck);
            return true;
        }
        // false means the item was left unchanged.
        return false;
    }

}
