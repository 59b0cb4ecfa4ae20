// Stand-in for the installer runtime's com.install4j.api.update.UpdateDescriptorEntry (not the real product): only the members this project calls.
package com.install4j.api.update;

import java.net.URL;

/**
 * One offered update: a media file for a newer version.
 */
public interface UpdateDescriptorEntry {

    String getNewVersion();

    String getFileName();

    URL getURL();

    boolean isArchive();

    boolean isSingleBundle();

    boolean isDownloaded();
}
