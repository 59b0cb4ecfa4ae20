package com.welneria.framework.update;

import java.util.List;

/**
 * Interface that should be implemented by the application that uses the update manager.
 */
public interface UpdateHost {

    /**
     * Returns whether update capabilities are enabled.
     * @return  {@code true} to enable updates
     */
    boolean isUpdateCheckEnabled();

    /**
     * @return  the URL for the download page
     */
    String getDownloadUrl();

    /**
     * @return  the URL for the changelog
     */
    String getChangelogUrl();

    /**
     * Changes the current update state to be shown in the application UI.
     * @param state     new state
     * @param silent    {@code false} to alert the user of the new state, otherwise update silently
     */
    void setState(UpdateState state, boolean silent);

    /**
     * @return  {@code true} if it is safe to install the update now
     */
    boolean isInstallAllowed();

    /**
     * Called when a launched installer requests the application to shut down, and by the mock service to install.
     */
    void runInstaller();

    /**
     * @return  the title of the update checker
     */
    String getTitle();

    /**
     * @return help text for disabling update checking
     */
    String getHelpText();

    /**
     * Returns additional arguments that should be passed to the update installer.
     *
     * @return additional arguments, or {@code null} if no additional arguments are required
     */
    List<String> getExtraArguments();
}
