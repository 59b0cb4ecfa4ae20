// Stand-in for the installer runtime's com.install4j.api.context.InstallerContext (not the real product): only the members this project calls.
package com.install4j.api.context;

import java.io.File;
import java.util.Collection;

public interface InstallerContext extends Context {

    boolean isUpdateInstallation();

    Collection<InstallationComponentSetup> getInstallationComponents();

    void registerResponseFileVariable(String name);

    void initializeLazilyCreatedScreens();

    File getDestinationFile(String relativePath);
}
