/*
 * Startup action that initializes the application and records license validity in the installer
 * variable licenseValid. It then builds the lazily created screens, optionally searches for JREs
 * and saves the configuration, reporting status on the progress interface.
 */
package com.zendeno.installer;

import com.install4j.api.actions.AbstractInstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.UserCanceledException;

public class ZendeNoInitAction extends AbstractInstallAction {
  public boolean install(InstallerContext context) throws UserCanceledException {
    context.getProgressInterface().setIndeterminateProgress(true);
    context.getProgressInterface().setStatusMessage("Initializing ZendeNo ...");
    InstalledFilesWrapper.initZendeNo();
    context.setVariable("licenseValid", InstalledFilesWrapper.isLicenseValid(context));
    // This runs after licenseValid is set, since the screens here are created lazily.
    context.initializeLazilyCreatedScreens();
    // The JRE search is skipped when the system property zendeno.noJreSearch is true.
    if (!Boolean.getBoolean("zendeno.noJreSearch")) {
      InstalledFilesWrapper.searchForJREs(context);
    }
    InstalledFilesWrapper.saveConfig(context);
    return true;
  }
}
