package com.zendeno.frontend.startcenter;

import com.zendeno.core.profile.DeobfuscationOptions;

import java.io.File;

/**
 * Holds a snapshot file together with the options chosen for it in the recent-files listener.
 */
public class SnapshotSelection  {
    private File file;
    private DeobfuscationOptions info;
    public SnapshotSelection(File file, DeobfuscationOptions info) {
        this.file = file;
        this.info = info;
    }
    public File getFile() {
        return file;
    }
    public DeobfuscationOptions getInfo() {
        return info;
    }
}
