/*
 * Carries the parameters for a custom grouping in a live session. The type is fixed to
 * CUSTOM_GROUPING_LIVE, and the object stores a script file, a name and the live expression
 * options.
 */
package com.zendeno.core.query.grouping;

import com.zendeno.core.dump.grouping.GroupingType;
import com.zendeno.core.query.LiveExpressionOptions;

import java.io.File;

public class CustomGroupingLive extends GroupingParameters {

    private final File file;

    private final String name;

    private final LiveExpressionOptions options;

    /**
     * The three arguments are stored as given and are read back only through the getters.
     */
    public CustomGroupingLive(int requestID, File file, String name, LiveExpressionOptions options) {
        super(requestID, GroupingType.CUSTOM_GROUPING_LIVE);
        this.file = file;
        this.name = name;
        this.options = options;
    }

    public File getFile() {
        return file;
    }

    public String getName() {
        return name;
    }

    public LiveExpressionOptions getOptions() {
        return options;
    }
}
