/*
 * Lists the ways heap dump analysis can be saved, each tying a CommandSink mode to a saved key and
 * a display label; toString returns the label so lists of options show it.
 */
package com.zendeno.settings;

import com.common.util.ui.EnumOption;
import com.zendeno.core.comm.CommandSink;

public enum SaveMode implements EnumOption<SaveMode>
{
    NONE(CommandSink.NONE, "none", "Do not save analysis"),
    DIRECTORY(CommandSink.DIRECTORY, "directory", "Directory (fastest)"),
    TAR(CommandSink.TAR, "tar", "TAR archive"),
    TGZ(CommandSink.TGZ, "tgz", "Compressed TAR archive (least disk space)");

    private CommandSink commMode;
    private String label;
    private String key;

    /**
     * The key comes before the label in the parameter list, matching the constant declarations
     * above.
     */
    SaveMode(CommandSink commMode, String key, String label) {
        this.commMode = commMode;
        this.label = label;
        this.key = key;
    }

    public CommandSink getCommMode() {
        return commMode;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public SaveMode[] getValues() {
        return values();
    }

    @Override
    public String toString() {
        return label;
    }
}
