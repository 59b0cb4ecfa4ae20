package com.zendeno.core.model.comm.messages.inspection;

import com.zendeno.core.inspection.InspectionType;

/**
 * Inspection parameters that always use GROUP_CLASSES_BY_LOADER, for the classes of one class
 * loader.
 */
public class ClassLoaderInspection extends Inspection {
    private final long loaderId;

    public ClassLoaderInspection(int setNumber, long loaderId) {
        super(setNumber, InspectionType.GROUP_CLASSES_BY_LOADER);
        this.loaderId = loaderId;
    }

    public long getLoaderId() {
        return loaderId;
    }
}
