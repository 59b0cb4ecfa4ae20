// Stand-in for the installer runtime's com.install4j.runtime.installer.config.update.UpdateDescriptorEntryImpl (not the real product): only the members this project calls.
package com.install4j.runtime.installer.config.update;

import com.install4j.api.update.UpdateDescriptorEntry;

import java.net.URL;

/**
 * An update entry built from its values; it has no download URL and is never downloaded.
 */
public class UpdateDescriptorEntryImpl implements UpdateDescriptorEntry {

    private final String targetMediaFileId;
    private final String fileName;
    private final String newVersion;
    private final long fileSize;
    private final String checksum;
    private final boolean archive;
    private final boolean singleBundle;
    private final String updatableVersionMin;
    private final String updatableVersionMax;

    public UpdateDescriptorEntryImpl(String targetMediaFileId, String fileName, String newVersion, long fileSize,
                                     String checksum, boolean archive, boolean singleBundle,
                                     String updatableVersionMin, String updatableVersionMax) {
        this.targetMediaFileId = targetMediaFileId;
        this.fileName = fileName;
        this.newVersion = newVersion;
        this.fileSize = fileSize;
        this.checksum = checksum;
        this.archive = archive;
        this.singleBundle = singleBundle;
        this.updatableVersionMin = updatableVersionMin;
        this.updatableVersionMax = updatableVersionMax;
    }

    @Override
    public String getNewVersion() {
        return newVersion;
    }

    @Override
    public String getFileName() {
        return fileName;
    }

    @Override
    public URL getURL() {
        return null;
    }

    @Override
    public boolean isArchive() {
        return archive;
    }

    @Override
    public boolean isSingleBundle() {
        return singleBundle;
    }

    @Override
    public boolean isDownloaded() {
        return false;
    }

    @Override
    public String toString() {
        return fileName + " " + newVersion + " (" + fileSize + " bytes, updates " + updatableVersionMin + " to "
                + updatableVersionMax + ", media " + targetMediaFileId + ")";
    }
}
