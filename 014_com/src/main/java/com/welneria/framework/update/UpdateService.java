package com.welneria.framework.update;

import com.install4j.api.context.UserCanceledException;
import com.install4j.api.update.UpdateDescriptorEntry;

import java.io.IOException;

/**
 * Interface between an update checker tool and the applicable update service (e.g.: install4j).
 * Responsible for all interaction with the update service.
 */
public interface UpdateService {

    /**
     * Returns whether an update for the product has already been downloaded.
     *
     * @return  {@code true} if update ready, {@code false} otherwise
     */
    boolean isDownloaded();

    /**
     * Returns whether the product supports checking for updates. This is a separate condition from
     * {@link UpdateHost#isUpdateCheckEnabled()}.
     *
     * @return  {@code true} if update checking is allowed, {@code false} otherwise
     */
    boolean canCheckForUpdates();

    /**
     * Checks for product updates using the configured update service.
     *
     * @return  an {@link UpdateDescriptorEntry} object of the latest update if one is found,
     *          or {@code null} if the product is up to date
     */
    UpdateDescriptorEntry fetchUpdateEntry() throws UserCanceledException, IOException;

    /**
     * Starts a download of the new update using the configured update service.
     *
     * @throws IOException  if the installer could not be downloaded (e.g.: no internet connectivity)
     */
    void downloadUpdate() throws IOException;

    /**
     * Installs the downloaded update if available.
     */
    void installUpdate();

    /**
     * Enables or disables automatic update checking. Note that UI changes related to this should be managed
     * by {@link UpdateManager}.
     *
     * @param enabled   {@code true} to enable update checking, {@code false} to disable
     */
    void setAutoUpdateEnabled(boolean enabled);

    /**
     * Whether automatic checks run at startup.
     */
    boolean isAutoUpdateEnabled();

    /**
     * Returns true when the user has ignored this version; the manager then announces it silently.
     */
    boolean isVersionIgnored(String newVersion);

    /**
     * Returns true to suppress this entry entirely.
     */
    boolean isEntryIgnored(UpdateDescriptorEntry entry);
}
