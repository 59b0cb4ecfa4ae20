/*
 * Update states shown in the application UI, each with a status label, a message template, an icon
 * and a flag for whether clicking it should act. The two actionable states, AVAILABLE and
 * DOWNLOADED, are the ones UpdateManager.handleState responds to. getMessage reads the available
 * entry from UpdateManager at call time, so the text follows the latest check.
 */
package com.welneria.framework.update;

import com.welneria.framework.FrameworkApplication;
import com.welneria.framework.gui.IconLoader;
import com.install4j.api.update.UpdateDescriptorEntry;

import javax.swing.ImageIcon;

public enum UpdateState {
    NONE("", null, null, false),
    AVAILABLE("Update available", "@VERSION@ is available.\n\nClick to download the new version in the background.",
            "updater_16.png", true),
    DOWNLOADING("Downloading update", "@VERSION@ is being downloaded.\n\nPlease wait until the download has completed.",
            "downloading_16.png", false),
    DOWNLOADED("Update downloaded", "@VERSION@ has been downloaded.\n\nClick to install the new version.",
            "downloaded_16.png", true);

    private ImageIcon icon;
    private String label;
    private String messageTemplate;
    private boolean actionable;

    private UpdateState(String label, String messageTemplate, String icon, boolean actionable) {
        this.label = label;
        this.messageTemplate = messageTemplate;
        this.actionable = actionable;
        if (icon != null) {
            // Icons load once, when the enum is initialised; NONE has no icon and returns null.
            this.icon = (ImageIcon) IconLoader.loadIcon(icon);
        }
    }

    public ImageIcon getIcon() {
        return icon;
    }

    public String getMessage() {
        String productName = FrameworkApplication.getInstance().getApplicationName();
        UpdateDescriptorEntry entry = UpdateManager.getAvailableEntry();
        // With product "App" and new version "2.0" the text begins "App {2.0:b} is available.";
        // before any entry is found it reads "A new version of App is available."
        String version = (entry != null)
                ? productName + " {" + entry.getNewVersion() + ":b}"
                : "A new version of " + productName;
        // NONE has no template, so its message is null.
        return messageTemplate != null ? messageTemplate.replace(UpdateManager.VERSION_PLACEHOLDER, version) : null;
    }

    public boolean isActionable() {
        return actionable;
    }

    @Override
    public String toString() {
        return label;
    }
}
