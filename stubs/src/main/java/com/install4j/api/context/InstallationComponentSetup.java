// Stand-in for the installer runtime's com.install4j.api.context.InstallationComponentSetup (not the real product): only the members this project calls.
package com.install4j.api.context;

public interface InstallationComponentSetup {

    boolean isDownloaded();

    void setSelected(boolean selected);
}
